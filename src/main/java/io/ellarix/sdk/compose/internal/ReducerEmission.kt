/*
 * Pairs a lifecycle state with the ScreenVisit a reducer step emits it for.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState

internal data class ReducerEmission(val state: ScreenLifecycleState, val visit: ScreenVisit)
