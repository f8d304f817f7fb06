/*
 * Kind of screen named in records and visit contexts; Compose only.
 */
package io.ellarix.data.timeline

enum class ScreenType {
    COMPOSE,
}
