package io.ellarix.sdk.compose.internal

import kotlin.time.TimeMark

/**
 * Lifecycle signals for a screen. Two families:
 *   - Screen lifecycle events ([OnCreate] through [OnDestroy]).
 *   - Additional timed inputs ([Visibility], [FirstDraw], [AppBackgrounded]).
 */
internal sealed interface LifecycleInput {
    /**
     * These six carry no TimeMark, unlike the timed inputs below. As data objects, each has
     * exactly one instance and prints its own name from toString.
     */
    data object OnCreate : LifecycleInput
    data object OnStart : LifecycleInput
    data object OnResume : LifecycleInput
    data object OnPause : LifecycleInput
    data object OnStop : LifecycleInput
    data object OnDestroy : LifecycleInput

    /** Visibility change of the screen, marked at [at]. */
    data class Visibility(val isVisible: Boolean, val at: TimeMark) : LifecycleInput

    /** First frame drawn, marked at [at]. */
    data class FirstDraw(val at: TimeMark) : LifecycleInput

    /** App moved to the background, marked at [at]. */
    data class AppBackgrounded(val at: TimeMark) : LifecycleInput
}
