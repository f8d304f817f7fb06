/*
 * Source tag carried by each ScreenLifecycle record; Compose is its only value.
 */
package io.ellarix.data.timeline

enum class ScreenLifecycleSource {
    COMPOSE,
}
