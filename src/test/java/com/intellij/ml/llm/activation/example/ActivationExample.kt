/*
 * Drives the pending-activation view model by publishing activations into a flow, awaiting the UI
 * state each should give and printing it, then runs the license request view model against a
 * refusing server. Each publish is followed by a wait for its answer before the next, because a
 * state flow keeps only its latest value and a state not awaited could be skipped. The retry paths
 * show the runner's retry function publishing progress and then the new outcome itself.
 */
package com.intellij.ml.llm.activation.example

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.GRAZIE_TRACE_ID_HEADER
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingUi
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationCompleted
import com.intellij.ml.llm.activation.state.model.AiaActivationOutcome
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseChoice
import com.intellij.ml.llm.activation.state.model.AipLicenseChoiceStep
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import com.intellij.ml.llm.activation.state.model.AipLicenseRequestResult
import com.intellij.ml.llm.activation.state.model.GrazieQuotaPending
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.stubs.RefusingLicenseServer

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Plays the pending-activation screen's caller: it runs an activation of its own, hands its flow to
 * the view model, and prints each UI state the screen would show.
 */
fun main() = runBlocking {
  // Its Job is a fresh one, not runBlocking's, and main cancels it at the end so the view models'
  // work stops with the example.
  val viewModelScope = CoroutineScope(coroutineContext + Job())
  val activation = MutableStateFlow(AiaActivation(AiaActivationCompleted))
  val viewModel = ActivationPendingViewModelImpl(viewModelScope, activation)

  // Suspends until the first UI state that matches, so states shown in between go unprinted, and
  // returns the match.
  suspend fun show(step: String, until: (ActivationPendingUi) -> Boolean) =
    viewModel.uiState.first(until).also { println("$step -> ${describe(it)}") }

  // Gives the outcome a journey whose choice succeeded with license AIP-0001, the id the failure
  // states then carry.
  fun picked(outcome: AiaActivationOutcome) = AiProJbaActivation(
    outcome,
    AipLicenseJourney(AipLicenseChoiceStep(Result.success(AipLicenseChoice(AipLicense("AIP-0001"))))),
  )

  show("nothing pending") { it == ActivationPendingUi.ReadyConfirmation }

  activation.value = AiaActivation(AiaActivationProgressing)
  show("a step progressing") { it == ActivationPendingUi.Loading }

  // An attempt that has already succeeded; nothing here clicks Retry on these states.
  val noRetry = { CompletableDeferred(OpResult.OpCompleted.OpSucceeded(Unit)) }
  // A 429 whose trace header puts the id trace-7f3a into the shown error message.
  val tooManyRequests = GrazieHttpError(429, mapOf(GRAZIE_TRACE_ID_HEADER to "trace-7f3a"))
  activation.value = picked(GrazieQuotaPending.GrazieQuotaRefreshFailure(OpResult.OpCompleted.OpFailed(tooManyRequests), noRetry))
  show("quota refresh failed, traced") { it is ActivationPendingUi.FailureWithRetry }

  activation.value = picked(GrazieQuotaPending.GrazieQuotaRefreshFailure(OpResult.OpCompleted.OpFailed(GrazieHttpError(429)), noRetry))
  // The traced failure is still shown and is also a FailureWithRetry, so the predicate waits for
  // the message with Unknown that an untraced error gets.
  show("quota refresh failed, untraced") { it is ActivationPendingUi.FailureWithRetry && "Unknown" in it.errorMessage.toString() }

  // A restriction failure is not a stalled op, and the screen answers it with
  // IdeProvisionerFailure.
  activation.value = AiaActivation(AieRestricted.AieFailure("AI features are restricted in this IDE"))
  show("AIE failure") { it is ActivationPendingUi.IdeProvisionerFailure }

  // The license fetch: its retry publishes progress, runs the fetch again and publishes its outcome.
  fun licenseFetchFailed(result: AipLicenseRequestResult): AiaActivation =
    AiaActivation(AipLicenseFetchPending.AipLicenseFetchFailure(result) {
      // The retry runs in the view model's scope and hands back its attempt as the Deferred that
      // retryNow returns.
      viewModelScope.async {
        activation.value = AiaActivation(AiaActivationProgressing)
        // Holds Progressing for 300 ms so the wait for Loading can see it before the outcome
        // replaces it in the flow.
        delay(300)
        RefusingLicenseServer.requestLicense().also {
          // A success completes the activation; any other result stalls again with a new failure
          // whose retry repeats all of this.
          activation.value = if (it is OpResult.OpCompleted.OpSucceeded) AiaActivation(AiaActivationCompleted) else licenseFetchFailed(it)
        }
      }
    })
  activation.value = licenseFetchFailed(OpResult.OpTerminated.OpNetworkFailure("connection reset"))
  val fetchFailed = show("license fetch failed") { it is ActivationPendingUi.NetworkFailure }

  println("screen: the user clicks Retry")
  (fetchFailed as ActivationPendingUi.FailureWithRetry).onRetry()
  show("retrying") { it == ActivationPendingUi.Loading }
  // Excluding NetworkFailure keeps the wait from matching the state shown before the retry.
  show("retried attempt") { it is ActivationPendingUi.FailureWithRetry && it !is ActivationPendingUi.NetworkFailure }

  // The license request screen: its view model requests through the licence server stand-in.
  var requests = 0
  // With retry allowed, the refusal's failure state offers the request again; the counter shows
  // how many requests went out.
  val licenseRequest = AipLicenseRequestViewModel(viewModelScope, object : AiaViewExit {}, isRetryAllowed = true) {
    requests++
    RefusingLicenseServer.requestLicense()
  }
  println("license request, before -> ${licenseRequest.uiState.value}")
  // Intents go to the sink of the state shown, as its controls would send them.
  licenseRequest.uiState.value.sink.emitIntent(AipLicenseRequestIntent.RequestLicense)
  val refused = licenseRequest.uiState.first { it is AipLicenseRequestUi.ReqFailure }
  println("license request, refused (requests sent: $requests) -> $refused")
  println("screen: the user clicks Retry")
  refused.sink.emitIntent(AipLicenseRequestIntent.RequestLicense)
  // No wait on the flow here: a second refusal could equal the state already shown, and an equal
  // value is not emitted again, so the example sleeps and then reads the value.
  delay(100)
  println("license request, retried (requests sent: $requests) -> ${licenseRequest.uiState.value}")

  viewModelScope.cancel()
}

/** The failure states are not data classes, so the screen names their fields itself. */
private fun describe(ui: ActivationPendingUi): String = when (ui) {
  is ActivationPendingUi.FailureWithRetry ->
    "${ui::class.simpleName}(errorMessage=${ui.errorMessage}, action=${ui.action::class.simpleName}, licenseId='${ui.licenseId}')"
  else -> ui.toString()
}
