package com.intellij.ml.llm.activation.data.model.result

/**
 * Why a license request completed without a license.
 */
sealed interface AipLicenseRequestFailure {
  /**
   * The request needs a sign-in before it can go on; this case carries no message.
   */
  data object AuthRequired : AipLicenseRequestFailure

  data class ErrorResponse(val errorMessage: String) : AipLicenseRequestFailure

  /** A null reason means the server gave none that is known. */
  data class LicenseDenied(val message: String, val reason: AipLicenseDeniedReason?) : AipLicenseRequestFailure
}

/**
 * These are the only denial reasons known here; LicenseDenied carries null for any other.
 */
enum class AipLicenseDeniedReason { PersonalTosNotAccepted, TrialNoLinkedPaymentMethod, TrialMaxCountExceeded }
