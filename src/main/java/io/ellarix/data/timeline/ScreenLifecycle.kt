package io.ellarix.data.timeline

/** One lifecycle record of a screen visit. */
data class ScreenLifecycle(
    val screenName: String,
    val state: ScreenLifecycleState,
    val type: ScreenType,
    val visitId: VisitId,
    val source: ScreenLifecycleSource,
    val loadDurationMs: Double?,
    val simpleName: String?,
    val arguments: Map<String, String>?,
    val deepLinkPattern: String?,
)
