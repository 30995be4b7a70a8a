/*
 * Turns the activation's current state into a single screen model for the pending-activation view.
 * A Molecule composition collects the activation flow, picks the stalled, loading or ready case,
 * and exposes the result as a StateFlow. Stalled operations pass through two stages: first their
 * results are mapped into an intermediate OperationState (logging each failure), then that state
 * is turned into an ActivationPendingUi variant with retry callbacks. Retries call retryNow on the
 * stalled operation and, in a coroutine, await the returned handle only to log how it ended.
 */
package com.intellij.ml.llm.activation.presentation.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.data.model.result.getGrazieTraceId
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.error
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AiaActivationRoadblocked
import com.intellij.ml.llm.activation.state.model.AiaActivationStalled
import com.intellij.ml.llm.activation.state.model.AiaActivationStalledOp
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseChoice
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.GrazieCloudUrlPending
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaPending
import com.intellij.ml.llm.activation.state.model.GrazieQuotaRefillPending
import com.intellij.ml.llm.activation.state.model.op.OpResult

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.lang.invoke.MethodHandles

// Logger named after this file's facade class
private val LOG = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Has no state of its own beyond the derived flows; everything shown comes from activationFlow,
 * re-read on each change.
 */
internal class ActivationPendingViewModelImpl(
  viewModelScope: CoroutineScope,
  activationFlow: StateFlow<AiaActivation>,
) : ActivationPendingViewModel {

  override val intentFlow: SharedFlow<ActivationPendingIntent> = MutableSharedFlow()

  override fun emitIntent(intent: ActivationPendingIntent): Nothing = TODO("Not yet implemented")

  // Runs a Molecule composition in Immediate mode, so it recomposes as soon as activationFlow
  // changes instead of waiting for a frame clock. Lazily starts it on the first collector and
  // keeps it running in viewModelScope; until the first composition emits, collectors see Loading.
  override val uiState: StateFlow<ActivationPendingUi> = run {
    moleculeFlow(RecompositionMode.Immediate) {
      val activation by activationFlow.collectAsState()
      // The when has no else, so adding a new kind of incomplete outcome will not compile until it
      // gets a branch here. A null incomplete outcome means nothing is pending, which yields
      // ReadyConfirmation; progressing and roadblocked states both render as Loading.
      when (val activationPending = activation.outcome.incompleteOrNull) {
        null -> ActivationPendingUi.ReadyConfirmation
        is AiaActivationProgressing -> ActivationPendingUi.Loading
        is AiaActivationStalled -> stalledPresenter(activationPending, activation)
        is AiaActivationRoadblocked -> ActivationPendingUi.Loading
      }
    }.stateIn(
      scope = viewModelScope,
      started = SharingStarted.Lazily,
      initialValue = ActivationPendingUi.Loading,
    )
  }

  @Composable
  private fun stalledPresenter(
    stalled: AiaActivationStalled,
    activation: AiaActivation,
  ): ActivationPendingUi {
    // A license choice is only looked up for AiProJbaActivation; every link in the chain may be
    // null, and any null gives no license, so the error screens then carry no picked license.
    val license = when (activation) {
      is AiProJbaActivation -> activation.licenseJourney?.licenseChoiceStep?.outcome?.getOrNull()
      else -> null
    }

    // Provisioner failures show their own message directly; every other stalled case is a stalled
    // operation and goes through the two-stage mapping.
    return when (stalled) {
      is AieRestricted.AieFailure -> ActivationPendingUi.IdeProvisionerFailure(stalled.errorMessage)
      is AiaActivationStalledOp<*> -> stalledOpPresenter(stalled, license)
    }
  }

  // Intermediate result of mapping a stalled operation's outcome, always carrying the failed step
  // as action; only the error and network variants also carry a message.
  sealed class OperationState(
    val action: AiaPendingActionFailure,
  )

  // Produced when the stalled operation's result is actually a success; the presenter shows it as
  // Loading.
  class SuccessState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class ErrorState(
    val errorMessage: AiaPendingErrorMessage,
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class AuthenticationRequiredState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class CancelledState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class InternalErrorState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class NetworkFailureState(
    val errorMessage: AiaPendingErrorMessage,
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class TimeoutState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  class LicenseAgreementLoadingFailedState(
    action: AiaPendingActionFailure,
  ) : OperationState(action)

  // Pairs each stalled failure type with the action that names the failed step. Operations with
  // HTTP-error results share one mapper, license fetches use the license mapper, and a
  // license-agreement load failure skips its result entirely. The when has no else, so a new
  // stalled type must be added here to compile.
  private fun mapStalledStateToResultState(stalled: AiaActivationStalledOp<*>): OperationState {
    return when (stalled) {
      is AipLicenseFetchPending.AipLicenseFetchFailure -> {
        mapAipLicenseResultsToUi(
          stalled.result,
          action = LicenseFetchFailure(),
        )
      }

      is GrazieJbaAuthPending.GrazieJbaAuthLicenseRejected -> mapGrazieResultsToUi(
        stalled.result,
        action = GrazieAuthLicenseRejected(),
      )

      is GrazieJbaAuthPending.GrazieJbaAuthGenericAuthFailure -> mapGrazieResultsToUi(
        stalled.result,
        action = GrazieJbaAuthGenericAuthFailure(),
      )

      is AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure -> {
        LicenseAgreementLoadingFailedState(action = LicenseAgreementLoadFailure())
      }

      is GrazieCloudUrlPending.GrazieUrlResolveFailure -> mapGrazieResultsToUi(
        stalled.result,
        action = GrazieUrlResolveFailure(),
      )

      is GrazieQuotaPending.GrazieQuotaRefreshFailure -> mapGrazieResultsToUi(
        stalled.result,
        action = GrazieQuotaRefreshFailure(),
      )

      is GrazieQuotaRefillPending.GrazieQuotaRefillRefreshFailure -> mapGrazieResultsToUi(
        stalled.result,
        action = GrazieQuotaRefillRefreshFailure(),
      )
    }
  }

  @Composable
  private fun stalledOpPresenter(stalledOp: AiaActivationStalledOp<*>, license: AipLicenseChoice?): ActivationPendingUi {
    // Every error screen carries this id; without a picked license it falls back to an empty
    // string.
    val licenseId = license?.pickedLicense?.licenseId ?: ""
    val stalledState = mapStalledStateToResultState(stalledOp)
    // This scope belongs to this point in the composition and is cancelled when it leaves, which
    // also cancels any retry follow-ups still awaiting.
    val scope = rememberCoroutineScope()
    // SuccessState maps to Loading because the activation has not yet moved past the stalled step.
    // Every other state becomes an error screen with a retry callback.
    return when (stalledState) {
      is SuccessState -> ActivationPendingUi.Loading
      is ErrorState -> ActivationPendingUi.FailureWithRetry(
        onRetry = remember(stalledOp, scope) {
          {
            // The retry starts synchronously in the click handler; the launched coroutine only
            // waits for it and logs its result.
            val handle = stalledOp.retryNow()
            scope.launch { retryAttempt(handle) }
          }
        },
        errorMessage = stalledState.errorMessage,
        action = stalledState.action,
        licenseId = licenseId,
      )

      is CancelledState -> ActivationPendingUi.Cancelled(
        { retry(stalledOp, scope) },
        action = stalledState.action,
        licenseId = licenseId,
      )

      is InternalErrorState -> ActivationPendingUi.InternalError(
        { retry(stalledOp, scope) },
        action = stalledState.action,
        licenseId = licenseId,
      )

      is NetworkFailureState -> ActivationPendingUi.NetworkFailure(
        { retry(stalledOp, scope) },
        NetworkFailureErrorMessage(stalledState.errorMessage.text),
        action = stalledState.action,
        licenseId = licenseId,
      )

      is TimeoutState -> ActivationPendingUi.Timeout(
        { retry(stalledOp, scope) },
        action = stalledState.action,
        licenseId = licenseId,
      )

      is LicenseAgreementLoadingFailedState -> ActivationPendingUi.LicenseAgreementLoadingFailed(
        { retry(stalledOp, scope) },
        action = stalledState.action,
        licenseId = licenseId,
      )

      is AuthenticationRequiredState -> ActivationPendingUi.AuthenticationRequired(
        { retry(stalledOp, scope) },
        action = stalledState.action,
        licenseId = licenseId,
      )
    }
  }

  // Same retry path as the ErrorState callback: start the operation again, then follow the
  // returned handle in the composition's scope.
  private fun retry(stalledOp: AiaActivationStalledOp<*>, scope: CoroutineScope) {
    val newOpHandle = stalledOp.retryNow()

    scope.launch {
      retryAttempt(newOpHandle)
    }
  }

  /**
   * The follow-up on a retried attempt: awaits it and logs how it ended. The activation itself
   * publishes the attempt's outcome, which the presenter then shows.
   */
  private suspend fun retryAttempt(handle: Deferred<OpResult<*, *>>) {
    // Suspends until the retried operation ends; if the scope is cancelled first, await throws
    // CancellationException and nothing is logged.
    val result = handle.await()
    LOG.log(AiaPlatformLogger.Level.LevelDebug, "Retried op ended: $result")
  }

  // Every outcome except success is logged at error level. A completed failure is split further by
  // its failure type, while a terminated operation maps directly to the timeout, cancellation,
  // network or internal-error state.
  private fun mapAipLicenseResultsToUi(
    result: OpResult<AipLicenseRequestFailure, PersistentList<AipLicense>>,
    action: AiaPendingActionFailure,
  ): OperationState =
    when (result) {
      is OpResult.OpTerminated.OpTimeout -> {
        TimeoutState(action).also {
          LOG.error("License request timeout")
        }
      }

      is OpResult.OpCompleted.OpFailed -> {
        mapAipFailureToErrorState(action, result.failure)
      }

      is OpResult.OpTerminated.OpCancellation -> {
        CancelledState(action).also {
          LOG.error("License request cancelled")
        }
      }

      is OpResult.OpTerminated.OpNetworkFailure -> {
        // Only the network case keeps the result's message, so the network-failure screen can show
        // it.
        NetworkFailureState(AiaPendingErrorMessage(result.message), action)
          .also {
            LOG.error("License request network failure: ${result.message}")
          }
      }

      is OpResult.OpTerminated.OpUnhandledException -> {
        InternalErrorState(action).also {
          LOG.error("License request unhandled exception")
        }
      }

      is OpResult.OpCompleted.OpSucceeded -> {
        SuccessState(action)
      }
    }

  // Server-side license failures become an ErrorState with a readable message, except
  // AuthRequired, which has no message and leads to the authentication-required screen.
  private fun mapAipFailureToErrorState(
    action: AiaPendingActionFailure,
    failure: AipLicenseRequestFailure,
  ): OperationState =
    when (failure) {
      is AipLicenseRequestFailure.ErrorResponse -> {
        ErrorState(
          LicensingErrorMessage(failure.errorMessage),
          action,
        ).also {
          LOG.error("License request error response: ${failure.errorMessage}")
        }
      }

      is AipLicenseRequestFailure.LicenseDenied -> {
        // The reason is appended only when present. With message "x" and no reason the text is
        // "message: x"; with reason "r" it becomes "message: x reason: r".
        val reason = failure.reason?.let { " reason: $it" } ?: ""
        ErrorState(
          LicensingErrorMessage("message: ${failure.message}$reason"),
          action,
        ).also {
          LOG.error("License request denied, reason: ${failure.reason} message: ${failure.message}")
        }
      }

      is AipLicenseRequestFailure.AuthRequired -> {
        AuthenticationRequiredState(action).also {
          LOG.error("License error: Authentication required")
        }
      }
    }

  // Accepts any success type, because only the failure side matters for which state is picked.
  // Each non-success outcome is logged at error level.
  private fun mapGrazieResultsToUi(
    result: OpResult<GrazieHttpError, *>,
    action: AiaPendingActionFailure,
  ): OperationState =
    when (result) {
      is OpResult.OpCompleted.OpFailed -> {
        val error = result.failure
        // The trace id comes from the error when available, otherwise "Unknown". The shown text
        // uses the error's string form, for example "<error>, id: Unknown".
        val traceId = getGrazieTraceId(error) ?: "Unknown"
        ErrorState(
          GrazieErrorMessage("$error, id: $traceId"),
          action,
        ).also {
          // The log records the error code and trace id, not the full error text that the screen
          // shows.
          LOG.error("Failed Grazie request, code: ${error.code}, Id: $traceId")
        }
      }

      is OpResult.OpCompleted.OpSucceeded -> {
        SuccessState(action)
      }

      is OpResult.OpTerminated.OpCancellation -> {
        CancelledState(action).also {
          LOG.error("Grazie request cancelled")
        }
      }

      is OpResult.OpTerminated.OpNetworkFailure -> {
        NetworkFailureState(AiaPendingErrorMessage(result.message), action)
          .also {
            LOG.error("Grazie request network failure: ${result.message}")
          }
      }

      is OpResult.OpTerminated.OpTimeout -> {
        TimeoutState(action).also {
          LOG.error("Grazie request timeout")
        }
      }

      is OpResult.OpTerminated.OpUnhandledException -> {
        InternalErrorState(action).also {
          LOG.error("Unhandled exception in Grazie request")
        }
      }
    }
}
