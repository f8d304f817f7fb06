package io.ellarix.sdk.compose

import io.ellarix.sdk.compose.internal.EllarixScreenLifecycleStateMachine

/** Tracker of one screen; platform effects reach its state machine through it. */
internal class EllarixScreenTracker(val stateMachine: EllarixScreenLifecycleStateMachine)
