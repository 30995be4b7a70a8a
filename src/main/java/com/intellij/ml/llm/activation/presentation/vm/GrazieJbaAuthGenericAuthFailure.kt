package com.intellij.ml.llm.activation.presentation.vm

// There is no more specific information
class GrazieJbaAuthGenericAuthFailure : AiaPendingActionFailure()
