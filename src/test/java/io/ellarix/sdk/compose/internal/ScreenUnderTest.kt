/*
 * Wires a state machine named home to a test clock, to lists that collect its records and debug
 * lines, and to numbered visit ids; tests drive it through events and read back states.
 */
package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import kotlin.time.TestTimeSource

/** A state machine on a test clock, with the records and debug lines it gave. */
internal class ScreenUnderTest(routeArgsProvider: (() -> Map<String, String>?)? = null) {
    /**
     * TestTimeSource starts at zero and moves only when a test adds to it, so elapsed times are
     * exact.
     */
    val time = TestTimeSource()
    val records = mutableListOf<ScreenLifecycle>()
    val log = mutableListOf<String>()
    /**
     * Feeds newVisitId, so ids run v1, v2 and so on within one instance.
     */
    private var visitCount = 0
    val machine = EllarixScreenLifecycleStateMachine(
        name = "home",
        screenType = ScreenType.COMPOSE,
        lifecycleSource = ScreenLifecycleSource.COMPOSE,
        newVisitId = { VisitId("v${++visitCount}") },
        emitLifecycle = { records += it },
        simpleName = "Home",
        routeArgsProvider = routeArgsProvider,
        deepLinkPattern = "app://home/{id}",
        debugLog = { log += it },
        timeSource = time,
    )

    /**
     * Events reach the machine one by one in argument order.
     */
    fun events(vararg events: Lifecycle.Event) = events.forEach(machine::onLifecycleEvent)

    fun states() = records.map { it.state }
}
