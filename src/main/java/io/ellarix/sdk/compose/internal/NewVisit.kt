package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.VisitId
import kotlin.time.TimeMark

/** Id and creation mark for a visit that the reducer may open. */
internal data class NewVisit(val id: VisitId, val startedAt: TimeMark)
