package io.ellarix.data.timeline

/** Id of one visit of a screen. */
@JvmInline
value class VisitId(val value: String)
