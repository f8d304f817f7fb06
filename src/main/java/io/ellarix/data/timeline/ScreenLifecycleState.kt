/*
 * Lifecycle states a ScreenLifecycle record can report, from creation through detachment.
 */
package io.ellarix.data.timeline

enum class ScreenLifecycleState {
    CREATED,
    STARTED,
    RESUMED,
    VISIBLE,
    FIRST_DRAW,
    ATTACHED,
    VIEW_CREATED,
    HIDDEN,
    PAUSED,
    STOPPED,
    SAVE_INSTANCE,
    DESTROYED,
    DETACHED,
}
