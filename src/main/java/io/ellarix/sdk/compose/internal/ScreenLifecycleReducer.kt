/*
 * Turns screen lifecycle inputs into a four-phase state machine and lists the lifecycle emissions
 * each move produces. `step` dispatches on the current phase to a per-phase handler. Each handler
 * builds or copies an immutable ScreenVisit and wraps the next phase and its emissions with
 * noEmission or transition. No state is kept between calls, so the caller must pass each returned
 * phase into the next step call. Terminated returns every input unchanged with no emissions, and
 * Uninitialized reacts only to create, start and resume.
 */
package io.ellarix.sdk.compose.internal

import io.ellarix.data.timeline.ScreenLifecycleState
import io.ellarix.sdk.compose.internal.LifecycleInput.AppBackgrounded
import io.ellarix.sdk.compose.internal.LifecycleInput.FirstDraw
import io.ellarix.sdk.compose.internal.LifecycleInput.OnCreate
import io.ellarix.sdk.compose.internal.LifecycleInput.OnDestroy
import io.ellarix.sdk.compose.internal.LifecycleInput.OnPause
import io.ellarix.sdk.compose.internal.LifecycleInput.OnResume
import io.ellarix.sdk.compose.internal.LifecycleInput.OnStart
import io.ellarix.sdk.compose.internal.LifecycleInput.OnStop
import io.ellarix.sdk.compose.internal.LifecycleInput.Visibility
import kotlin.time.TimeMark

/**
 * Pure screen lifecycle transition reducer.
 *
 * It maps the current [ScreenPhase] and a [LifecycleInput] to the next phase plus the lifecycle
 * emissions produced by that transition. It has no side effects of its own.
 *
 * A visit is opened from the uninitialized phase, closed on pause, stop, or destroy, and a closed
 * visit can be reopened by start or resume.
 */
internal fun step(phase: ScreenPhase, input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (phase) {
        // Only from Uninitialized does `fresh` supply a new visit id. The other phases keep the
        // existing visit and use only fresh.startedAt, as the resume time.
        ScreenPhase.Uninitialized -> stepFromUninitialized(input, fresh)
        is ScreenPhase.Active -> stepFromActive(phase, input, fresh)
        is ScreenPhase.Closed -> stepFromClosed(phase, input, fresh)
        is ScreenPhase.Terminated -> ReducerStep(phase, emptyList())
    }

private fun stepFromUninitialized(input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (input) {
        OnCreate -> openNewVisit(fresh, ActiveStage.CREATED, ScreenLifecycleState.CREATED)
        OnStart -> openNewVisit(fresh, ActiveStage.STARTED, ScreenLifecycleState.STARTED)
        OnResume -> openNewVisit(fresh, ActiveStage.RESUMED, ScreenLifecycleState.RESUMED)
        is Visibility,
        is FirstDraw,
        is AppBackgrounded,
        OnPause,
        OnStop,
        OnDestroy,
        -> ReducerStep(ScreenPhase.Uninitialized, emptyList())
    }

private fun stepFromActive(rawPhase: ScreenPhase.Active, input: LifecycleInput, fresh: NewVisit): ReducerStep {
    // The background gap is settled before the input is looked at. So every Active input, even one
    // that emits nothing, clears backgroundedAt and shifts createdAt.
    val phase = settleBackgroundGap(rawPhase)
    return when (input) {
        OnCreate -> phase.noEmission()
        OnStart -> when (phase.stage) {
            ActiveStage.CREATED -> phase.copy(stage = ActiveStage.STARTED).transition(
                ReducerEmission(ScreenLifecycleState.STARTED, phase.visit),
            )
            ActiveStage.STARTED, ActiveStage.RESUMED -> phase.noEmission()
        }
        OnResume -> when (phase.stage) {
            ActiveStage.CREATED, ActiveStage.STARTED -> {
                // The resume time comes from the caller's fresh.startedAt, not from the visit's
                // own startedAt.
                val visit = phase.visit.copy(resumedAt = fresh.startedAt)
                phase.copy(visit = visit, stage = ActiveStage.RESUMED).transition(
                    ReducerEmission(ScreenLifecycleState.RESUMED, visit),
                )
            }
            ActiveStage.RESUMED -> phase.noEmission()
        }
        // Pause and stop both move to Closed. A stop that arrives while paused is handled by
        // stepFromClosed and emits its own STOPPED.
        OnPause -> phase.closeActiveVisit(ClosedStage.PAUSED, ScreenLifecycleState.PAUSED)
        OnStop -> phase.closeActiveVisit(ClosedStage.STOPPED, ScreenLifecycleState.STOPPED)
        OnDestroy -> phase.visit.terminateVisit(ScreenLifecycleState.DESTROYED)
        is Visibility -> handleVisibility(phase, input)
        is FirstDraw -> handleFirstDraw(phase, input)
        is AppBackgrounded -> handleAppBackgrounded(phase, input)
    }
}

private fun stepFromClosed(phase: ScreenPhase.Closed, input: LifecycleInput, fresh: NewVisit): ReducerStep =
    when (input) {
        OnCreate -> phase.noEmission()
        OnStart -> when (phase.stage) {
            ClosedStage.STOPPED, ClosedStage.PAUSED ->
                reopenVisit(phase.lastVisit, ActiveStage.STARTED, ScreenLifecycleState.STARTED)
        }
        // Resume reopens from either closed stage and stamps resumedAt. Start always reopens at
        // STARTED, which leaves resumedAt null.
        OnResume -> reopenVisit(phase.lastVisit, ActiveStage.RESUMED, ScreenLifecycleState.RESUMED, fresh.startedAt)
        OnPause -> phase.noEmission()
        // Stop after pause turns PAUSED into STOPPED and emits STOPPED for the same lastVisit. A
        // repeated stop emits nothing.
        OnStop ->
            if (phase.stage == ClosedStage.STOPPED) {
                phase.noEmission()
            } else {
                phase.copy(stage = ClosedStage.STOPPED).transition(
                    ReducerEmission(ScreenLifecycleState.STOPPED, phase.lastVisit),
                )
            }
        // No HIDDEN is needed here because closing the visit already cleared visibleAt.
        OnDestroy ->
            ScreenPhase.Terminated(phase.lastVisit).transition(
                ReducerEmission(ScreenLifecycleState.DESTROYED, phase.lastVisit),
            )
        is Visibility,
        is FirstDraw,
        is AppBackgrounded,
        -> phase.noEmission()
    }

private fun openNewVisit(fresh: NewVisit, stage: ActiveStage, state: ScreenLifecycleState): ReducerStep {
    // Entering directly at RESUMED sets resumedAt, and entering at CREATED sets createdAt.
    // Entering at STARTED sets neither, so handleAppBackgrounded never records a gap for that
    // visit.
    val visit = ScreenVisit(
        visitId = fresh.id,
        startedAt = fresh.startedAt,
        resumedAt = fresh.startedAt.takeIf { stage == ActiveStage.RESUMED },
        createdAt = fresh.startedAt.takeIf { stage == ActiveStage.CREATED },
    )
    return ScreenPhase.Active(visit, stage).transition(ReducerEmission(state, visit))
}

private fun reopenVisit(
    visit: ScreenVisit,
    stage: ActiveStage,
    state: ScreenLifecycleState,
    resumedAt: TimeMark? = null,
): ReducerStep {
    // Reopening keeps visitId, startedAt, drawnAt and backgroundedAt. Because drawnAt is kept,
    // handleFirstDraw will not emit FIRST_DRAW again for this visit.
    val reopenedVisit = visit.copy(visibleAt = null, resumedAt = resumedAt, createdAt = null)
    return ScreenPhase.Active(reopenedVisit, stage).transition(ReducerEmission(state, reopenedVisit))
}

private fun ScreenPhase.Active.closeActiveVisit(stage: ClosedStage, finalState: ScreenLifecycleState): ReducerStep {
    val nextVisit = visit.copy(visibleAt = null)
    val emissions =
        buildList {
            // HIDDEN comes first and carries the visit that still holds visibleAt, while the final
            // state carries the cleared copy. For example, a visit visible since t1 that is paused
            // yields HIDDEN(visibleAt=t1) and then PAUSED(visibleAt=null).
            if (visit.visibleAt != null) {
                add(ReducerEmission(ScreenLifecycleState.HIDDEN, visit))
            }
            add(ReducerEmission(finalState, nextVisit))
        }
    return ReducerStep(phase = ScreenPhase.Closed(nextVisit, stage), emissions = emissions)
}

private fun ScreenVisit.terminateVisit(finalState: ScreenLifecycleState): ReducerStep {
    val terminatedVisit = copy(visibleAt = null)
    val emissions =
        buildList {
            // The order matches closeActiveVisit: this@terminateVisit is the receiver before
            // visibleAt is cleared, so HIDDEN still reports when the screen became visible.
            if (visibleAt != null) {
                add(ReducerEmission(ScreenLifecycleState.HIDDEN, this@terminateVisit))
            }
            add(ReducerEmission(finalState, terminatedVisit))
        }
    return ReducerStep(ScreenPhase.Terminated(terminatedVisit), emissions)
}

private fun handleVisibility(phase: ScreenPhase.Active, input: Visibility): ReducerStep =
    if (input.isVisible) {
        // A repeated visible signal keeps the first visibleAt and emits nothing.
        if (phase.visit.visibleAt != null) {
            phase.noEmission()
        } else {
            val visibleVisit = phase.visit.copy(visibleAt = input.at)
            phase.copy(visit = visibleVisit).transition(
                ReducerEmission(ScreenLifecycleState.VISIBLE, visibleVisit),
            )
        }
    } else {
        if (phase.visit.visibleAt == null) {
            phase.noEmission()
        } else {
            val hiddenVisit = phase.visit.copy(visibleAt = null)
            // The HIDDEN emission carries phase.visit, the copy before clearing, so consumers can
            // still read visibleAt.
            phase.copy(visit = hiddenVisit).transition(
                ReducerEmission(ScreenLifecycleState.HIDDEN, phase.visit),
            )
        }
    }

private fun handleAppBackgrounded(phase: ScreenPhase.Active, input: AppBackgrounded): ReducerStep =
    if (phase.visit.resumedAt == null && phase.visit.createdAt != null) {
        phase
            .copy(visit = phase.visit.copy(backgroundedAt = input.at))
            .noEmission()
    } else {
        phase.noEmission()
    }

// Shifts createdAt forward by the time spent in the background, so that gap is not counted.
private fun settleBackgroundGap(phase: ScreenPhase.Active): ScreenPhase.Active {
    val backgroundedAt = phase.visit.backgroundedAt ?: return phase
    // Suppose createdAt is C and the app was backgrounded at B, with now at B+3s. Then createdAt
    // becomes C+3s. A null createdAt stays null, but backgroundedAt is still cleared.
    val createdAt = phase.visit.createdAt?.plus(backgroundedAt.elapsedNow())
    return phase.copy(visit = phase.visit.copy(createdAt = createdAt, backgroundedAt = null))
}

private fun handleFirstDraw(phase: ScreenPhase.Active, input: FirstDraw): ReducerStep {
    // Only the first draw of a visit is stamped and emitted. Later FirstDraw inputs are ignored,
    // including those after the visit is reopened.
    if (phase.visit.drawnAt != null) return phase.noEmission()

    val drawnVisit = phase.visit.copy(drawnAt = input.at)
    return phase.copy(visit = drawnVisit).transition(
        ReducerEmission(ScreenLifecycleState.FIRST_DRAW, drawnVisit),
    )
}

private fun ScreenPhase.noEmission(): ReducerStep = ReducerStep(this, emptyList())

private fun ScreenPhase.transition(vararg emissions: ReducerEmission): ReducerStep {
    return ReducerStep(this, emissions.toList())
}
