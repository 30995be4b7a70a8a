/*
 * Sealed root for failure kinds; it holds no state.
 */
package com.intellij.ml.llm.activation.presentation.vm

sealed class AiaPendingActionFailure {}
