/*
 * Turns a license request into UI states. The view model starts in an idle state whose sink is
 * itself. Each RequestLicense intent awaits the injected requestLicense function. Two private
 * extension functions then map its OpResult to a state: the first sorts terminated and completed
 * operations, and the second sorts the specific failure of a request that completed but failed.
 * The current UI state is passed along so that attention states can be built relative to it. The
 * retry flag from the constructor reaches failure states and the terms-not-accepted notice.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.state.model.AipLicenseRequestResult
import com.intellij.ml.llm.activation.state.model.op.OpResult
import kotlinx.coroutines.CoroutineScope
import java.lang.invoke.MethodHandles

// Logger named after this file's facade class
private val LOG = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * The license request's view model. The request intent runs [requestLicense], whose outcome becomes
 * the UI; the view model is itself the sink that its states carry.
 */
class AipLicenseRequestViewModel(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  private val isRetryAllowed: Boolean,
  private val requestLicense: suspend () -> AipLicenseRequestResult,
) : AiaViewModelBase<AipLicenseRequestUi, AipLicenseRequestIntent>(
  viewModelScope, viewExit, AipLicenseRequestUi.ReqIdle.noActionSupport, LOG,
) {
  init {
    // Idle until the first request; its sink can only be this view model once it exists.
    setUi(AipLicenseRequestUi.ReqIdle(this))
  }

  // RequestLicense is the only intent here. The state is replaced once, after requestLicense
  // returns, with no intermediate state set in between.
  override suspend fun handleIntentLatest(intent: AipLicenseRequestIntent) {
    when (intent) {
      AipLicenseRequestIntent.RequestLicense -> {
        val result = requestLicense()
        // uiState.value is read before setUi, so prevUi is the state that was shown while the
        // request ran.
        setUi(result.toAipLicenseRequestUi(prevUi = uiState.value, sink = this, isRetryAllowed = isRetryAllowed))
      }
    }
  }
}

/**
 * Mapping of failures to a particular state.
 */
private fun OpResult<AipLicenseRequestFailure, *>.toAipLicenseRequestUi(
  prevUi: AipLicenseRequestUi = AipLicenseRequestUi.ReqIdle.noActionSupport,
  sink: AiaIntentSink<AipLicenseRequestIntent>,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi =
  when (this) {

    is OpResult.OpTerminated.OpCancellation ->
      AipLicenseRequestUi.ReqIdle(sink)

    is OpResult.OpTerminated.OpTimeout ->
      AipLicenseRequestUi.ReqFailure(sink, AipLicenseRequestFailureReason.FailTimeout, isRetryAllowed)

    is OpResult.OpTerminated.OpNetworkFailure,
    is OpResult.OpTerminated.OpUnhandledException ->
      AipLicenseRequestUi.ReqFailure(sink, AipLicenseRequestFailureReason.FailUnhandledException, isRetryAllowed)

    // check the actual failure
    is OpResult.OpCompleted.OpFailed ->
      failure.toAipLicenseRequestUi(sink, prevUi, isRetryAllowed)

    is OpResult.OpCompleted.OpSucceeded -> AipLicenseRequestUi.ReqIdle(sink)
  }


/**
 * Reached only for OpFailed. Its parameter order (sink, prevUi) differs from the outer mapper's
 * (prevUi, sink), so the call passes them by position in this order.
 */
private fun AipLicenseRequestFailure.toAipLicenseRequestUi(
  sink: AiaIntentSink<AipLicenseRequestIntent>,
  prevUi: AipLicenseRequestUi,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi =
  when (this) {
    // Authentication-required takes neither the retry flag nor prevUi.
    AipLicenseRequestFailure.AuthRequired ->
      AipLicenseRequestUi.ReqAuthRequired(sink)

    is AipLicenseRequestFailure.ErrorResponse ->
      AipLicenseRequestUi.ReqFailure(sink, AipLicenseRequestFailureReason.FailError(errorMessage), isRetryAllowed)

    is AipLicenseRequestFailure.LicenseDenied -> {
      // Each denial reason is matched, and null is handled first. A denial without a reason falls
      // back to a generic error showing the denial's own message, the same shape as ErrorResponse.
      when (reason) {
        null -> AipLicenseRequestUi.ReqFailure(sink, AipLicenseRequestFailureReason.FailError(message), isRetryAllowed)

        // Of the attention notices, only this one receives isRetryAllowed.
        AipLicenseDeniedReason.PersonalTosNotAccepted ->
          AipLicenseRequestUi.ReqAttentionNeeded.forAttentionNotice(
            sink,
            AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted(sink, isRetryAllowed),
            prevUi,
          )

        // The notice gets only the sink, and the attention state combines it with prevUi.
        AipLicenseDeniedReason.TrialNoLinkedPaymentMethod ->
          AipLicenseRequestUi.ReqAttentionNeeded.forAttentionNotice(
            sink,
            AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod(sink),
            prevUi,
          )

        AipLicenseDeniedReason.TrialMaxCountExceeded ->
          AipLicenseRequestUi.ReqAttentionNeeded.forAttentionNotice(
            sink,
            AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod(sink),
            prevUi,
          )
      }
    }
  }
