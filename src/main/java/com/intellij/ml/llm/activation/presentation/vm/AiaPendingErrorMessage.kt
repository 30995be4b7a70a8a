package com.intellij.ml.llm.activation.presentation.vm

/**
 * The text shown with a failed pending step. The subclasses tell where it came from.
 */
open class AiaPendingErrorMessage(val text: String) {
  /**
   * For example, LicensingErrorMessage("x") prints as LicensingErrorMessage(x). Tests compare
   * against this form.
   */
  override fun toString() = "${javaClass.simpleName}($text)"
}

class LicensingErrorMessage(text: String) : AiaPendingErrorMessage(text)

class GrazieErrorMessage(text: String) : AiaPendingErrorMessage(text)

class NetworkFailureErrorMessage(text: String) : AiaPendingErrorMessage(text)
