package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

/**
 * The intent type has no implementations, so no intent can be emitted to this view model.
 */
interface ActivationPendingViewModel : AiaViewModel<ActivationPendingUi, ActivationPendingIntent>

/**
 * The screen retries through the states' onRetry callbacks, so it has no intents of its own.
 */
sealed interface ActivationPendingIntent : AiaIntent
