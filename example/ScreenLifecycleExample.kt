/*
 * Drives one screen's lifecycle state machine from a terminal. The arguments give the screen name,
 * the simple name, the deep-link pattern and optional key=value route arguments. Records and debug
 * lines both print to standard output. The tracker that wraps the machine is passed to
 * InternalAppBackgroundSignalEffect. Words from standard input then drive the machine until input
 * ends.
 */
package io.ellarix.example

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.compose.EllarixScreenTracker
import io.ellarix.sdk.compose.InternalAppBackgroundSignalEffect
import io.ellarix.sdk.compose.internal.EllarixScreenLifecycleStateMachine
import java.util.UUID

// Stands in for the UI host: reads one signal a line from standard input and feeds it to one screen's tracker.
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println("usage: NAME SIMPLE_NAME DEEP_LINK_PATTERN [key=value ...]")
        return
    }
    val machine = EllarixScreenLifecycleStateMachine(
        name = args[0],
        screenType = ScreenType.COMPOSE,
        lifecycleSource = ScreenLifecycleSource.COMPOSE,
        newVisitId = { VisitId(UUID.randomUUID().toString()) },
        emitLifecycle = ::println,
        simpleName = args[1],
        routeArgsProvider = {
            args.drop(3).associate {
                // An extra argument without '=' makes require throw IllegalArgumentException
                // inside the provider.
                require('=' in it) { "not key=value: $it" }
                // Splits at the first '=', so a=b=c gives key a and value b=c; if a key repeats,
                // associate keeps its last value.
                it.substringBefore('=') to it.substringAfter('=')
            }
        },
        deepLinkPattern = args[2],
        debugLog = ::println,
    )
    val tracker = EllarixScreenTracker(machine)
    InternalAppBackgroundSignalEffect(tracker)
    val screen = tracker.stateMachine
    // Stops when readLine returns null at end of input; trimming lets padded words match, while a
    // blank line falls to the unknown-input branch.
    generateSequence(::readLine).map(String::trim).forEach { word ->
        when (word) {
            "create" -> screen.onLifecycleEvent(Lifecycle.Event.ON_CREATE)
            "start" -> screen.onLifecycleEvent(Lifecycle.Event.ON_START)
            "resume" -> screen.onLifecycleEvent(Lifecycle.Event.ON_RESUME)
            "pause" -> screen.onLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            "stop" -> screen.onLifecycleEvent(Lifecycle.Event.ON_STOP)
            "destroy" -> screen.onLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            "any" -> screen.onLifecycleEvent(Lifecycle.Event.ON_ANY)
            "visible" -> screen.onVisibilityChanged(true)
            "hidden" -> screen.onVisibilityChanged(false)
            "draw" -> screen.onFirstDraw()
            "background" -> screen.onAppBackgrounded()
            else -> System.err.println("unknown input: $word")
        }
    }
    // Printed only after input ends, so these show the state left by the last word read.
    println("activeVisitContext=${screen.activeVisitContext}")
    println("currentVisitContext=${screen.currentVisitContext}")
    println("isActive=${screen.isActive}")
    println("isTerminated=${screen.isTerminated}")
}
