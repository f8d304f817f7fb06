/*
 * Stage of an open visit, held by ScreenPhase.Active beside it.
 */
package io.ellarix.sdk.compose.internal

internal enum class ActiveStage {
    CREATED,
    STARTED,
    RESUMED,
}
