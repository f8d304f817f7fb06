package io.ellarix.sdk.compose.internal

/** Phase of a screen: before any visit, with a visit open, with it closed, or destroyed. */
internal sealed interface ScreenPhase {
    data object Uninitialized : ScreenPhase
    data class Active(val visit: ScreenVisit, val stage: ActiveStage) : ScreenPhase
    data class Closed(val lastVisit: ScreenVisit, val stage: ClosedStage) : ScreenPhase
    data class Terminated(val lastVisit: ScreenVisit) : ScreenPhase
}
