/*
 * Checks which UI state the pending-activation view model shows for each activation outcome, by
 * publishing activations into the flow it watches and awaiting the state that answers. Screen owns
 * that flow and the view model, and each check passes through ready first so the answer cannot be
 * a state left over from the previous check. Failure states are compared through describe, which
 * prints their class, error message, action class and license id.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GRAZIE_TRACE_ID_HEADER
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationCompleted
import com.intellij.ml.llm.activation.state.model.AiaActivationOutcome
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AiaActivationRoadblocked
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseChoice
import com.intellij.ml.llm.activation.state.model.AipLicenseChoiceStep
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import com.intellij.ml.llm.activation.state.model.GrazieCloudUrlPending
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.GrazieOpResult
import com.intellij.ml.llm.activation.state.model.GrazieQuotaPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaRefillPending
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActivationPendingViewModelImplTest {

  private class Screen(scope: CoroutineScope) {
    /**
     * Starts completed, which the view model shows as ReadyConfirmation.
     */
    val activation = MutableStateFlow(AiaActivation(AiaActivationCompleted))
    val viewModel = ActivationPendingViewModelImpl(scope, activation)

    /**
     * Fails after 5 seconds instead of hanging when the expected state never comes.
     */
    suspend fun await(until: (ActivationPendingUi) -> Boolean) = withTimeout(5_000) { viewModel.uiState.first(until) }

    /** Shows ready first, so that the next state, Loading included, is the presenter's answer to [next]. */
    suspend fun uiFor(next: AiaActivation): ActivationPendingUi {
      // AiaActivation has no equals of its own, so each new instance is a new flow value even when
      // it looks like the last one.
      activation.value = AiaActivation(AiaActivationCompleted)
      await { it == ActivationPendingUi.ReadyConfirmation }
      activation.value = next
      return await { it != ActivationPendingUi.ReadyConfirmation }
    }

    /**
     * A plain AiaActivation has no license journey, so these states carry an empty license id.
     */
    suspend fun shown(next: AiaActivationOutcome) = describe(uiFor(AiaActivation(next)))
  }

  private fun screen(block: suspend Screen.() -> Unit) = runBlocking {
    // The view model works in a scope with its own Job, which finally cancels whether the test
    // passes or throws.
    val scope = CoroutineScope(coroutineContext + Job())
    try {
      Screen(scope).block()
    } finally {
      scope.cancel()
    }
  }

  /**
   * Attempts that never complete, for tests that never retry.
   */
  private val noRetry = { CompletableDeferred<GrazieOpResult>() }

  @Test
  fun `a stalled step shows its failure and its retry leads to the next outcome`() = screen {
    // Left open so the Loading during the attempt can be awaited before the attempt completes.
    val attempt = CompletableDeferred<GrazieOpResult>()
    var retries = 0
    val traced = GrazieHttpError(429, mapOf(GRAZIE_TRACE_ID_HEADER to "t-1"))
    // The retry publishes Progressing itself, as the runner of the activation would, and returns
    // the pending attempt.
    val stalled = GrazieQuotaPending.GrazieQuotaRefreshFailure(OpFailed(traced)) {
      retries++
      activation.value = AiaActivation(AiaActivationProgressing)
      attempt
    }
    val licensed = AipLicenseJourney(AipLicenseChoiceStep(Result.success(AipLicenseChoice(AipLicense("L-1")))))
    val ui = uiFor(AiProJbaActivation(stalled, licensed)) as ActivationPendingUi.FailureWithRetry
    // A 429 with trace id t-1 gives the Grazie message with that id, the action named after the
    // stalled op, and the picked license L-1.
    assertEquals("FailureWithRetry(GrazieErrorMessage(HTTP error 429, id: t-1), GrazieQuotaRefreshFailure, 'L-1')", describe(ui))

    // The test expects onRetry to reach the retry above, whose Progressing shows as Loading.
    ui.onRetry()
    await { it == ActivationPendingUi.Loading }
    attempt.complete(OpSucceeded(Unit))
    // The test publishes the next outcome itself, as the retry's runner would once the attempt is
    // done.
    activation.value = AiaActivation(AiaActivationCompleted)
    await { it == ActivationPendingUi.ReadyConfirmation }
    assertEquals(1, retries)
  }

  @Test
  fun `outcomes other than a stalled op`() = screen {
    assertEquals("Loading", shown(AiaActivationProgressing))
    // Roadblocked shows Loading just as Progressing does.
    assertEquals("Loading", shown(AiaActivationRoadblocked))
    assertEquals("IdeProvisionerFailure(errorMessage=restricted)", shown(AieRestricted.AieFailure("restricted")))
  }

  @Test
  fun `each Grazie outcome, through each Grazie op`() = screen {
    // Without a trace header the id reads Unknown; this action is named GrazieAuthLicenseRejected,
    // unlike its op class.
    assertEquals(
      "FailureWithRetry(GrazieErrorMessage(HTTP error 503, id: Unknown), GrazieAuthLicenseRejected, '')",
      shown(GrazieJbaAuthPending.GrazieJbaAuthLicenseRejected(OpFailed(GrazieHttpError(503)), noRetry)),
    )
    // A network failure gets its own state and message class, whose text is the failure's message.
    assertEquals(
      "NetworkFailure(NetworkFailureErrorMessage(reset), GrazieJbaAuthGenericAuthFailure, '')",
      shown(GrazieJbaAuthPending.GrazieJbaAuthGenericAuthFailure(OpTerminated.OpNetworkFailure("reset"), noRetry)),
    )
    // Timeout, cancellation and an unhandled exception each get their own state, with no error
    // message.
    assertEquals(
      "Timeout(null, GrazieUrlResolveFailure, '')",
      shown(GrazieCloudUrlPending.GrazieUrlResolveFailure(OpTerminated.OpTimeout, noRetry)),
    )
    assertEquals(
      "Cancelled(null, GrazieQuotaRefillRefreshFailure, '')",
      shown(GrazieQuotaRefillPending.GrazieQuotaRefillRefreshFailure(OpTerminated.OpCancellation, noRetry)),
    )
    assertEquals(
      "InternalError(null, GrazieQuotaRefreshFailure, '')",
      shown(GrazieQuotaPending.GrazieQuotaRefreshFailure(OpTerminated.OpUnhandledException(IllegalStateException()), noRetry)),
    )
    // A stalled op that holds a success shows Loading.
    assertEquals("Loading", shown(GrazieQuotaPending.GrazieQuotaRefreshFailure(OpSucceeded(Unit), noRetry)))
  }

  @Test
  fun `license fetch failures`() = screen {
    fun fetchFailed(failure: AipLicenseRequestFailure) =
      AipLicenseFetchPending.AipLicenseFetchFailure(OpFailed(failure)) { CompletableDeferred() }
    // A denied license shows its message and, when known, its reason, as in message: denied
    // reason: TrialMaxCountExceeded.
    assertEquals(
      "FailureWithRetry(LicensingErrorMessage(message: denied reason: TrialMaxCountExceeded), LicenseFetchFailure, '')",
      shown(fetchFailed(AipLicenseRequestFailure.LicenseDenied("denied", AipLicenseDeniedReason.TrialMaxCountExceeded))),
    )
    // With a null reason the reason part is left out.
    assertEquals(
      "FailureWithRetry(LicensingErrorMessage(message: denied), LicenseFetchFailure, '')",
      shown(fetchFailed(AipLicenseRequestFailure.LicenseDenied("denied", null))),
    )
    // An error response shows its text as it came.
    assertEquals(
      "FailureWithRetry(LicensingErrorMessage(server said no), LicenseFetchFailure, '')",
      shown(fetchFailed(AipLicenseRequestFailure.ErrorResponse("server said no"))),
    )
    // AuthRequired shows AuthenticationRequired, with no message.
    assertEquals(
      "AuthenticationRequired(null, LicenseFetchFailure, '')",
      shown(fetchFailed(AipLicenseRequestFailure.AuthRequired)),
    )
  }

  @Test
  fun `an agreement load failure shows loading failed whatever its cause`() = screen {
    // A timed-out agreement load gives LicenseAgreementLoadingFailed, not the Timeout that a
    // Grazie step gives.
    assertEquals(
      "LicenseAgreementLoadingFailed(null, LicenseAgreementLoadFailure, '')",
      shown(AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure(OpTerminated.OpTimeout) { CompletableDeferred() }),
    )
  }

  @Test
  fun `the license id is empty without a picked license`() = screen {
    val stalled = GrazieCloudUrlPending.GrazieUrlResolveFailure(OpTerminated.OpTimeout, noRetry)
    // A choice step that failed has no license, so the id is empty, as it is for a plain
    // activation.
    val choiceFailed = AipLicenseJourney(AipLicenseChoiceStep(Result.failure(IllegalStateException())))
    assertEquals("", (uiFor(AiProJbaActivation(stalled, choiceFailed)) as ActivationPendingUi.FailureWithRetry).licenseId)
    assertEquals("", (uiFor(AiaActivation(stalled)) as ActivationPendingUi.FailureWithRetry).licenseId)
  }

  @Test
  fun `onRetry of the other failure states retries the stalled op once`() = screen {
    var retries = 0
    // Each retry call is counted; the attempt never completes, so no new outcome follows.
    val stalled = GrazieCloudUrlPending.GrazieUrlResolveFailure(OpTerminated.OpTimeout) { retries++; CompletableDeferred() }
    (uiFor(AiaActivation(stalled)) as ActivationPendingUi.Timeout).onRetry()
    // One onRetry makes exactly one retry call.
    assertEquals(1, retries)
  }
}

/** The failure states are not data classes, so their fields are named here. */
private fun describe(ui: ActivationPendingUi) = when (ui) {
  is ActivationPendingUi.FailureWithRetry -> "${ui::class.simpleName}(${ui.errorMessage}, ${ui.action::class.simpleName}, '${ui.licenseId}')"
  else -> ui.toString()
}
