/*
 * Stateless failure kind; instances compare by identity, so test with is.
 */
package com.intellij.ml.llm.activation.presentation.vm

class GrazieAuthLicenseRejected : AiaPendingActionFailure()
