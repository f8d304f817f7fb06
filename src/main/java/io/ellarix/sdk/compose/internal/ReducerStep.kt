package io.ellarix.sdk.compose.internal

/** Next phase and the emissions of one [step]. */
internal data class ReducerStep(val phase: ScreenPhase, val emissions: List<ReducerEmission>)
