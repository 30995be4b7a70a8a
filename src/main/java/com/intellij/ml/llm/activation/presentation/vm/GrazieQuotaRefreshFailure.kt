/*
 * Carries no data; callers tell it apart only with type checks.
 */
package com.intellij.ml.llm.activation.presentation.vm

class GrazieQuotaRefreshFailure : AiaPendingActionFailure()
