package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/**
 * Immutable timestamps for one visit of a screen. Transitions produce updated copies.
 */
internal data class ScreenVisit(
    val visitId: VisitId,
    val startedAt: TimeMark,
    val visibleAt: TimeMark? = null,
    val resumedAt: TimeMark? = null,
    val createdAt: TimeMark? = null,
    val drawnAt: TimeMark? = null,
    val backgroundedAt: TimeMark? = null,
)
