/*
 * Checks the records and debug lines a screen lifecycle state machine emits as lifecycle events,
 * visibility changes, first draws and app-background signals arrive. Each test builds a fresh
 * ScreenUnderTest and advances its test clock between calls. It then compares the emitted states,
 * load durations, visit ids, contexts or log lines with fixed expected values.
 */
package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle.Event.ON_ANY
import androidx.lifecycle.Lifecycle.Event.ON_CREATE
import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState.CREATED
import io.ellarix.data.timeline.ScreenLifecycleState.DESTROYED
import io.ellarix.data.timeline.ScreenLifecycleState.FIRST_DRAW
import io.ellarix.data.timeline.ScreenLifecycleState.HIDDEN
import io.ellarix.data.timeline.ScreenLifecycleState.PAUSED
import io.ellarix.data.timeline.ScreenLifecycleState.RESUMED
import io.ellarix.data.timeline.ScreenLifecycleState.STARTED
import io.ellarix.data.timeline.ScreenLifecycleState.STOPPED
import io.ellarix.data.timeline.ScreenLifecycleState.VISIBLE
import io.ellarix.data.timeline.ScreenType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds

class EllarixScreenLifecycleStateMachineTest {
    @Test
    fun lifecycleEventsGiveTheStatesOfOneVisit() {
        // ON_ANY and ON_PAUSE before ON_CREATE give no record, the pause-resume pair gives PAUSED
        // then RESUMED, and the ON_CREATE after ON_DESTROY gives nothing, as the expected seven
        // states show.
        val screen = ScreenUnderTest()
        screen.events(ON_ANY, ON_PAUSE, ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_RESUME, ON_STOP, ON_DESTROY, ON_CREATE)
        assertEquals(listOf(CREATED, STARTED, RESUMED, PAUSED, RESUMED, STOPPED, DESTROYED), screen.states())
        // All seven records share one visit id, so resuming after a pause does not start a new
        // visit.
        assertEquals(1, screen.records.map { it.visitId }.distinct().size)
    }

    @Test
    fun firstVisibleCarriesTimeSinceCreationAndPauseHidesFirst() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        screen.time += 10.milliseconds
        screen.machine.onVisibilityChanged(true)
        // The second true adds no record; only one VISIBLE appears.
        screen.machine.onVisibilityChanged(true)
        screen.events(ON_PAUSE)
        // ON_PAUSE while visible yields HIDDEN before PAUSED. VISIBLE, records[1], carries 10.0:
        // the 10 ms between creation and the first visibility.
        assertEquals(listOf(CREATED, VISIBLE, HIDDEN, PAUSED), screen.states())
        assertEquals(10.0, screen.records[1].loadDurationMs)
    }

    @Test
    fun firstDrawComesOnceWithItsRenderLatency() {
        val direct = ScreenUnderTest()
        direct.events(ON_CREATE)
        direct.time += 20.milliseconds
        direct.machine.onFirstDraw()
        // A repeated first draw adds nothing, and the single FIRST_DRAW carries the 20 ms since
        // creation.
        direct.machine.onFirstDraw()
        assertEquals(listOf(CREATED, FIRST_DRAW), direct.states())
        assertEquals(20.0, direct.records[1].loadDurationMs)

        val early = ScreenUnderTest()
        early.time += 50.milliseconds
        // Drawn at 50 ms before any ON_CREATE, the draw is held and emitted right after CREATED at
        // 80 ms, still carrying 50.0 rather than 80.
        early.machine.onFirstDraw()
        early.time += 30.milliseconds
        early.events(ON_CREATE)
        assertEquals(listOf(CREATED, FIRST_DRAW), early.states())
        assertEquals(50.0, early.records[1].loadDurationMs)
    }

    @Test
    fun timeInBackgroundBeforeResumeIsLeftOut() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        screen.time += 10.milliseconds
        // Clock: created at 0, backgrounded at 10, backgrounded again at 110, resumed at 1110. The
        // expected 10.0 keeps only the time before the first background, and the repeated signal
        // logs once.
        screen.machine.onAppBackgrounded()
        screen.time += 100.milliseconds
        screen.machine.onAppBackgrounded()
        screen.time += 1000.milliseconds
        screen.events(ON_RESUME)
        assertEquals(10.0, screen.records.last().loadDurationMs)
        assertEquals(1, screen.log.count { "app-backgrounded" in it })
    }

    @Test
    fun loadFunnelLogsEachMilestoneOnce() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        // 1260 microseconds is 1.26 ms, which the log rounds to +1.3ms; CREATED itself logs
        // +0.0ms.
        screen.time += 1260.microseconds
        screen.events(ON_START, ON_RESUME)
        screen.machine.onVisibilityChanged(true)
        screen.machine.onVisibilityChanged(true)
        screen.machine.onFirstDraw()
        // The log must equal exactly these five lines: the repeated VISIBLE and the HIDDEN and
        // PAUSED from this pause add none.
        screen.events(ON_PAUSE)
        val prefix = "[Ellarix] Screen 'home' load funnel — "
        assertEquals(
            listOf(
                "CREATED at +0.0ms",
                "STARTED at +1.3ms",
                "RESUMED (time to resume, incl. transition) at +1.3ms",
                "VISIBLE (settled on-screen, debounced) at +1.3ms",
                "FIRST_DRAW (first pixels — render latency) at +1.3ms",
            ).map { prefix + it },
            screen.log,
        )
    }

    @Test
    fun recordsCarryTheScreenFieldsAndArgumentsResolvedOnce() {
        var calls = 0
        // The provider counts its calls; two events in one visit must call it once, and every
        // record carries the same resolved map along with the fixed screen fields.
        val screen = ScreenUnderTest { calls++; mapOf("id" to "7") }
        screen.events(ON_CREATE, ON_START)
        assertEquals(1, calls)
        for (record in screen.records) {
            assertEquals("home", record.screenName)
            assertEquals(ScreenType.COMPOSE, record.type)
            assertEquals(ScreenLifecycleSource.COMPOSE, record.source)
            assertEquals("Home", record.simpleName)
            assertEquals("app://home/{id}", record.deepLinkPattern)
            assertEquals(mapOf("id" to "7"), record.arguments)
        }

        // A provider throwing an ordinary exception leaves arguments null, while OutOfMemoryError,
        // a VirtualMachineError, must escape ON_CREATE.
        val failing = ScreenUnderTest { error("no route") }
        failing.events(ON_CREATE)
        assertNull(failing.records.single().arguments)
        assertFailsWith<OutOfMemoryError> { ScreenUnderTest { throw OutOfMemoryError() }.events(ON_CREATE) }
    }

    @Test
    fun visitContextsFollowTheVisit() {
        val screen = ScreenUnderTest()
        screen.events(ON_CREATE)
        val context = VisitContext("home", ScreenType.COMPOSE, screen.records.single().visitId)
        // With a visit open, the active and current contexts both equal the context built from the
        // record's visit id.
        assertEquals(context, screen.machine.activeVisitContext)
        assertEquals(context, screen.machine.currentVisitContext)
        assertTrue(screen.machine.isActive)

        // After a pause the active context is null but the current one stays; after destroy
        // isTerminated turns true and the current context still holds the last visit.
        screen.events(ON_PAUSE)
        assertNull(screen.machine.activeVisitContext)
        assertEquals(context, screen.machine.currentVisitContext)
        assertFalse(screen.machine.isActive)
        assertFalse(screen.machine.isTerminated)

        screen.events(ON_DESTROY)
        assertNull(screen.machine.activeVisitContext)
        assertEquals(context, screen.machine.currentVisitContext)
        assertTrue(screen.machine.isTerminated)
    }
}
