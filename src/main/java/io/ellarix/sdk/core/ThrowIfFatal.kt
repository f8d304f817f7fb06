package io.ellarix.sdk.core

/** Rethrows errors that no code should swallow; returns for any other throwable. */
internal fun throwIfFatal(t: Throwable) {
    when (t) {
        is VirtualMachineError, is ThreadDeath, is LinkageError -> throw t
    }
}
