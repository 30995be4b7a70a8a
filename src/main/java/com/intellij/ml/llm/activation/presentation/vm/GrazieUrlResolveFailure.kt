/*
 * Stateless failure kind with no fields; match it by type.
 */
package com.intellij.ml.llm.activation.presentation.vm

class GrazieUrlResolveFailure : AiaPendingActionFailure()
