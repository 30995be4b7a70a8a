/*
 * Keeps UI state in a StateFlow and intents in a one-slot replaying SharedFlow. Construction
 * launches a collector that passes each intent to handleIntentLatest, cancelling unfinished
 * handling when a newer intent arrives. Subclasses change state only through setUi, updateUi or
 * updateUiIf.
 */
package com.intellij.ml.llm.activation.presentation.vm.abc

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

import org.jetbrains.annotations.ApiStatus

abstract class AiaViewModelBase<U : Any, I : AiaIntent>(
    viewModelScope: CoroutineScope, protected val viewExit: AiaViewExit,
    initialState: U,
    private val logger: AiaPlatformLogger
) : AiaViewModel<U, I> {
    // Exposed so that the inline updateUiIf can update the state directly
    @PublishedApi
    @JvmField
    internal val _uiState = MutableStateFlow<U>(initialState)
    override val uiState = _uiState.asStateFlow()

    /**
     * Error-level deprecation makes any read fail to compile, so reads go through uiState.
     */
    @Deprecated(message = "This property is write-only. Use updateUi or updateUiIf<> instead.", level = DeprecationLevel.ERROR)
    @get:ApiStatus.Internal
    @get:ApiStatus.ScheduledForRemoval
    protected val ui: U
        get() = _uiState.value

    fun setUi(value: U) {
        _uiState.value = value
    }

    /**
     * update retries function when the state changes concurrently, so function may run more than
     * once.
     */
    fun updateUi(function: (U) -> U) {
        _uiState.update(function)
    }

    /**
     * The non-local return leaves the state untouched when it is not T, e.g. T is a loaded state
     * while a loading state is shown; on retry the type check runs again.
     */
    protected inline fun <reified T : U> updateUiIf(function: (T) -> U) {
        _uiState.update { if (it is T) function(it) else return }
    }

    /**
     * Under DROP_OLDEST tryEmit never fails, so the check in emitIntent holds, and the latest
     * intent is replayed to new collectors.
     */
    private val _intentFlow =
        MutableSharedFlow<I>(replay = 1, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val intentFlow = _intentFlow.asSharedFlow()

    override fun emitIntent(intent: I) {
        check(_intentFlow.tryEmit(intent))
    }

    protected abstract suspend fun handleIntentLatest(intent: I)

    init {
        viewModelScope.launch {
            intentFlow.collectLatest { intent -> handleIntentLatest(intent) }
        }
        // Checked once at construction, so enabling debug later adds no state logging.
        if (logger.isLogEnabled(AiaPlatformLogger.Level.LevelDebug)) {
            viewModelScope.launch {
                uiState.collect { state -> logger.log(AiaPlatformLogger.Level.LevelDebug, "uiState: $state") }
            }
        }
    }
}
