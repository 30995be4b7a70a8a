/*
 * Empty failure subtype; its only information is its class.
 */
package com.intellij.ml.llm.activation.presentation.vm

class LicenseFetchFailure : AiaPendingActionFailure()
