package io.ellarix.sdk.compose.internal

import androidx.lifecycle.Lifecycle
import io.ellarix.data.timeline.ScreenLifecycle
import io.ellarix.data.timeline.ScreenLifecycleSource
import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.data.timeline.ScreenType
import io.ellarix.data.timeline.VisitId
import io.ellarix.sdk.core.throwIfFatal
import kotlin.math.max
import kotlin.math.round
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Stateful orchestration around the pure [step] reducer. Owns the current [ScreenPhase]
 * and a fresh [VisitId] factory, feeds lifecycle/visibility events through the reducer,
 * stamps instrumentation metadata onto each emitted [ScreenLifecycle], and hands the result
 * to [emitLifecycle].
 *
 * Threading: not thread-safe, there is no internal locking.
 */
internal class EllarixScreenLifecycleStateMachine(
    private val name: String,
    private val screenType: ScreenType,
    private val lifecycleSource: ScreenLifecycleSource,
    private val newVisitId: () -> VisitId,
    private val emitLifecycle: (ScreenLifecycle) -> Unit,
    /** Optional simple name attached to every emitted [ScreenLifecycle]. */
    private val simpleName: String? = null,
    /**
     * Resolver for `ScreenLifecycle.arguments`. Called at most once, on the first emit,
     * and cached. A non-fatal failure yields `null`. `null` means the host doesn't
     * expose arguments.
     */
    private val routeArgsProvider: (() -> Map<String, String>?)? = null,
    private val deepLinkPattern: String? = null,
    /**
     * Debug-log sink for the load funnel: logs lifecycle milestones with the elapsed
     * `+Nms` since the visit was created. No-op by default.
     */
    private val debugLog: (String) -> Unit = {},
    /** Monotonic time source. Defaults to [TimeSource.Monotonic]. */
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    private val machineCreatedAt: TimeMark = timeSource.markNow()

    // Evaluated lazily on the first emission and reused for every later one. A fatal error is
    // rethrown; any other failure leaves the arguments null for the life of the machine.
    private val cachedArguments: Map<String, String>? by lazy {
        try {
            routeArgsProvider?.invoke()
        } catch (e: Throwable) {
            throwIfFatal(e)
            null
        }
    }

    // Every machine starts with no visit; the reducer opens one from lifecycle input.
    private var phase: ScreenPhase = ScreenPhase.Uninitialized

    /**
     * Visit id whose first-paint VISIBLE has already been reported. Later VISIBLE
     * emissions for the same visit are not treated as first paint.
     */
    private var firstVisibleReportedFor: VisitId? = null

    /**
     * Monotonic-clock sample of the first draw that fired while the machine was still
     * [ScreenPhase.Uninitialized]. Applied to the visit once it becomes
     * [ScreenPhase.Active].
     */
    private var pendingFirstDrawAt: TimeMark? = null

    /**
     * Visit of this phase: the open one when active, the last one when closed or
     * terminated, `null` before any visit has opened.
     */
    private val ScreenPhase.currentVisit: ScreenVisit?
        get() = when (this) {
            ScreenPhase.Uninitialized -> null
            is ScreenPhase.Active -> visit
            is ScreenPhase.Closed -> lastVisit
            is ScreenPhase.Terminated -> lastVisit
        }

    // A new VisitContext is built on every call; callers should not rely on identity.
    private fun ScreenVisit.toContext(): VisitContext = VisitContext(name, screenType, visitId)

    /**
     * [VisitContext] of the in-flight visit, or `null` when no visit is active.
     * Returns a fresh instance per call.
     */
    val activeVisitContext: VisitContext?
        get() = (phase as? ScreenPhase.Active)?.visit?.toContext()

    /**
     * Like [activeVisitContext] but falls back to the most recent closed or
     * terminated visit.
     */
    val currentVisitContext: VisitContext?
        get() = phase.currentVisit?.toContext()

    val isActive: Boolean get() = phase is ScreenPhase.Active

    val isTerminated: Boolean get() = phase is ScreenPhase.Terminated

    fun onLifecycleEvent(event: Lifecycle.Event) {
        val input = when (event) {
            Lifecycle.Event.ON_CREATE -> LifecycleInput.OnCreate
            Lifecycle.Event.ON_START -> LifecycleInput.OnStart
            Lifecycle.Event.ON_RESUME -> LifecycleInput.OnResume
            Lifecycle.Event.ON_PAUSE -> LifecycleInput.OnPause
            Lifecycle.Event.ON_STOP -> LifecycleInput.OnStop
            Lifecycle.Event.ON_DESTROY -> LifecycleInput.OnDestroy
            // ON_ANY maps to no input and leaves the phase and the draw buffer untouched.
            Lifecycle.Event.ON_ANY -> return
        }
        apply(input)
        // The flush must follow apply, so that a visit opened by this very event claims the
        // buffered draw time.
        flushPendingFirstDrawIfVisitOpened()
    }

    fun onVisibilityChanged(visible: Boolean) {
        apply(LifecycleInput.Visibility(visible, timeSource.markNow()))
    }

    /**
     * Feeds an app-backgrounded signal to the reducer and logs when it arms the
     * load-latency correction on the active visit.
     */
    fun onAppBackgrounded() {
        // The state is sampled before and after the reducer runs, so the log fires only on the
        // event that armed the correction and not on repeats.
        val hadBackgroundedAt = (phase as? ScreenPhase.Active)?.visit?.backgroundedAt != null
        apply(LifecycleInput.AppBackgrounded(timeSource.markNow()))
        val gotBackgroundedAt = (phase as? ScreenPhase.Active)?.visit?.backgroundedAt != null
        if (!hadBackgroundedAt && gotBackgroundedAt) {
            // The correction was armed by this event.
            debugLog("[Ellarix] Screen '$name' observed app-backgrounded while unresumed — will correct load latency")
        }
    }

    fun onFirstDraw() {
        // No visit has opened yet: keep the timestamp so the visit can claim it once it
        // opens. Only the first such sample is kept.
        if (phase is ScreenPhase.Uninitialized) {
            // Later draws before any visit opens are ignored, so the earliest draw is the one
            // measured.
            if (pendingFirstDrawAt == null) {
                pendingFirstDrawAt = timeSource.markNow()
            }
            return
        }
        apply(LifecycleInput.FirstDraw(timeSource.markNow()))
    }

    /**
     * Flushes a buffered pending first-draw timestamp into the visit once the phase is
     * [ScreenPhase.Active]. Called after every lifecycle event; while no visit is active
     * the buffer is kept.
     */
    private fun flushPendingFirstDrawIfVisitOpened() {
        val drawAt = pendingFirstDrawAt ?: return
        if (phase !is ScreenPhase.Active) return
        // Cleared before applying, so the buffered sample is delivered to one visit only, once.
        pendingFirstDrawAt = null
        apply(LifecycleInput.FirstDraw(drawAt))
    }

    private fun apply(input: LifecycleInput) {
        // A candidate visit, with a new id and a new creation mark, is built for every input. That
        // means newVisitId runs even when the reducer keeps the current visit or opens none.
        val reducerStep = step(
            phase,
            input,
            NewVisit(newVisitId(), timeSource.markNow()),
        )
        phase = reducerStep.phase
        for (emission in reducerStep.emissions) {
            // FIRST_DRAW measures the render latency; every other state the time since
            // the visit was created.
            val durationMs = when (emission.state) {
                // The render latency is measured from visit creation to the draw, not to this
                // emission.
                ScreenLifecycleState.FIRST_DRAW -> firstDrawLatencyMs(emission.visit)
                else -> emission.visit.createdAt.toDurationMs()
            }?.roundedToTenthMs()
            // A first paint needs a non-null duration. A visit without a creation mark therefore
            // never counts as first visible, and later VISIBLE emissions for an already reported
            // visit don't either.
            val isFirstVisible = emission.state == ScreenLifecycleState.VISIBLE &&
                durationMs != null &&
                firstVisibleReportedFor != emission.visit.visitId
            if (isFirstVisible) firstVisibleReportedFor = emission.visit.visitId
            // Lifecycle milestones carry the time since the visit was created, and FIRST_DRAW
            // carries its render latency, rounded to 0.1 ms (12.34 becomes 12.3). A repeated
            // VISIBLE and every other state fall through to timeInMs, which is always null.
            val elapsedMs = when (emission.state) {
                ScreenLifecycleState.CREATED,
                ScreenLifecycleState.STARTED,
                ScreenLifecycleState.RESUMED,
                ScreenLifecycleState.FIRST_DRAW -> durationMs
                // VISIBLE carries the duration only for the first paint of a visit.
                else ->
                    if (isFirstVisible) durationMs else emission.timeInMs()
            }
            emitLifecycle(
                ScreenLifecycle(
                    screenName = name,
                    state = emission.state,
                    type = screenType,
                    visitId = emission.visit.visitId,
                    source = lifecycleSource,
                    loadDurationMs = elapsedMs,
                    simpleName = simpleName,
                    arguments = cachedArguments,
                    deepLinkPattern = deepLinkPattern,
                ),
            )
            // Load-latency funnel to the debug log.
            if (durationMs != null) logLoadFunnel(emission.state, durationMs, isFirstVisible)
        }
    }

    private fun logLoadFunnel(state: ScreenLifecycleState, elapsedMs: Double, isFirstVisible: Boolean) {
        val milestone = when (state) {
            ScreenLifecycleState.CREATED -> "CREATED"
            ScreenLifecycleState.STARTED -> "STARTED"
            ScreenLifecycleState.VISIBLE ->
                if (isFirstVisible) "VISIBLE (settled on-screen, debounced)"
                else return // repeated VISIBLE for the same visit — skip
            ScreenLifecycleState.FIRST_DRAW -> "FIRST_DRAW (first pixels — render latency)"
            ScreenLifecycleState.RESUMED -> "RESUMED (time to resume, incl. transition)"
            // Not part of the load funnel.
            ScreenLifecycleState.ATTACHED,
            ScreenLifecycleState.VIEW_CREATED,
            ScreenLifecycleState.HIDDEN,
            ScreenLifecycleState.PAUSED,
            ScreenLifecycleState.STOPPED,
            ScreenLifecycleState.SAVE_INSTANCE,
            ScreenLifecycleState.DESTROYED,
            ScreenLifecycleState.DETACHED -> return
        }
        debugLog("[Ellarix] Screen '$name' load funnel — $milestone at +${elapsedMs}ms")
    }

    // No state carries a duration through this path.
    private fun ReducerEmission.timeInMs(): Double? = when (state) {
        ScreenLifecycleState.CREATED,
        ScreenLifecycleState.STARTED,
        ScreenLifecycleState.RESUMED,
        ScreenLifecycleState.VISIBLE,
        ScreenLifecycleState.FIRST_DRAW,
        ScreenLifecycleState.ATTACHED,
        ScreenLifecycleState.VIEW_CREATED,
        ScreenLifecycleState.HIDDEN,
        ScreenLifecycleState.PAUSED,
        ScreenLifecycleState.STOPPED,
        ScreenLifecycleState.SAVE_INSTANCE,
        ScreenLifecycleState.DESTROYED,
        ScreenLifecycleState.DETACHED -> null
    }

    /** Rounds a millisecond value to the 0.1 ms grid. */
    private fun Double?.roundedToTenthMs(): Double? =
        this?.let { round(it * 10.0) / 10.0 }

    /** Milliseconds elapsed since this [TimeMark], or `null` without a mark. */
    private fun TimeMark?.toDurationMs(): Double? =
        this?.elapsedNow()?.toDouble(DurationUnit.MILLISECONDS)

    /**
     * Latency between the visit's creation and its first draw, in milliseconds.
     *
     * - no creation mark → `null`.
     * - no draw mark → time elapsed since creation.
     * - draw after creation → the gap between them.
     * - draw before creation → the gap between this machine's creation and the draw,
     *   never below zero.
     */
    private fun firstDrawLatencyMs(visit: ScreenVisit): Double? {
        val createdAt = visit.createdAt.toDurationMs() ?: return null
        val drawnAt = visit.drawnAt.toDurationMs()
        if (drawnAt == null) return createdAt
        // Both values are elapsed times since their marks, so a larger createdAt means the visit
        // opened before the draw: created 120 ms ago and drawn 40 ms ago gives an 80 ms latency. A
        // negative gap means the draw came first.
        val drawGap = createdAt - drawnAt
        if (drawGap >= 0) return drawGap
        // The draw was recorded before the visit was created.
        val machineCreated = machineCreatedAt.toDurationMs()
        if (machineCreated != null) {
            // A draw buffered while Uninitialized can predate the visit, so latency is measured
            // from this machine's creation instead. For example, machine created 200 ms ago and
            // draw 150 ms ago gives 50 ms, clamped at 0 if the draw predates the machine too.
            return max(0.0, machineCreated - drawnAt)
        }
        return 0.0
    }
}
