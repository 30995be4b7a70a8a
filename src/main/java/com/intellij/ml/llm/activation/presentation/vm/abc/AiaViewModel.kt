package com.intellij.ml.llm.activation.presentation.vm.abc

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** What a view sends to its view model. */
interface AiaIntent

/**
 * A fun interface, so a lambda can be a sink, as in ReqIdle {}.
 */
fun interface AiaIntentSink<I : AiaIntent> {
    fun emitIntent(intent: I)
}

interface AiaViewModel<U : Any, I : AiaIntent> : AiaIntentSink<I> {
    val uiState: StateFlow<U>
    val intentFlow: SharedFlow<I>
}

/** The caller's handle to leave a view. */
interface AiaViewExit
