/*
 * Failure marker with no fields, distinguished from siblings by type alone.
 */
package com.intellij.ml.llm.activation.presentation.vm

class GrazieQuotaRefillRefreshFailure : AiaPendingActionFailure()
