/*
 * Stage of a closed visit, held by ScreenPhase.Closed with its last visit.
 */
package io.ellarix.sdk.compose.internal

internal enum class ClosedStage {
    PAUSED,
    STOPPED,
}
