package io.ellarix.sdk.compose

import androidx.compose.runtime.Composable

// No background signal is tracked on this platform.
@Composable
internal fun InternalAppBackgroundSignalEffect(tracker: EllarixScreenTracker) = Unit
