/*
 * Checks reducer transitions seen through a ScreenUnderTest: reopening a stopped visit, a stop
 * after a pause, and destroy while visible. Each test compares the emitted states in order and,
 * where relevant, visit ids and load durations.
 */
package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle.Event.ON_CREATE
import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import io.ellarix.data.timeline.ScreenLifecycleState.CREATED
import io.ellarix.data.timeline.ScreenLifecycleState.DESTROYED
import io.ellarix.data.timeline.ScreenLifecycleState.FIRST_DRAW
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.PAUSED
import io.ellarix.data.timeline.ScreenLifecycleState.RESUMED
import io.ellarix.data.timeline.ScreenLifecycleState.STARTED
import io.ellarix.data.timeline.ScreenLifecycleState.STOPPED
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds

class ScreenLifecycleReducerTest {
    @Test
    fun reopenedVisitKeepsItsIdAndDrawAndCarriesNoDuration() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        screen.machine.onFirstDraw()
        screen.events(ON_STOP)
        screen.time += 5.milliseconds
        // STARTED after STOPPED reopens the first visit; the second first draw is dropped, so one
        // FIRST_DRAW appears.
        screen.events(ON_START)
        screen.machine.onFirstDraw()
        screen.events(ON_PAUSE, ON_RESUME)
        assertEquals(listOf(CREATED, FIRST_DRAW, STOPPED, STARTED, PAUSED, RESUMED), screen.states())
        assertEquals(1, screen.records.map { it.visitId }.distinct().size)
        // records[3] is the reopening STARTED and records[5] the later RESUMED; neither carries a
        // load duration despite the 5 ms gap.
        assertEquals(listOf(null, null), listOf(screen.records[3], screen.records[5]).map { it.loadDurationMs })
    }

    @Test
    fun stopAfterPauseGivesStoppedOnce() {
        val screen = ScreenUnderTest()
        // ON_STOP after ON_PAUSE still gives STOPPED, and the repeated ON_STOP gives nothing.
        screen.events(ON_CREATE, ON_PAUSE, ON_STOP, ON_STOP)
        assertEquals(listOf(CREATED, PAUSED, STOPPED), screen.states())
    }

    @Test
    fun destroyWhileVisibleHidesFirst() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        screen.machine.onVisibilityChanged(true)
        // Destroying while visible emits HIDDEN before DESTROYED.
        screen.events(ON_DESTROY)
        assertEquals(listOf(CREATED, VISIBLE, HIDDEN, DESTROYED), screen.states())
    }
}
