/*
 * Name, screen type and visit id of a visit, compared by value.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId

internal data class VisitContext(val name: String, val screenType: ScreenType, val visitId: VisitId)
