/*
 * Checks how the license request view model turns each request result into a UI state, using a
 * view model that answers requests from a queue of results. Each check sends the request through
 * the sink of the state shown and waits for the expected state, which is built from the view model
 * because it is the sink in its own states. Further tests cover a newer intent cancelling an older
 * one, and debug logging decided at construction.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.RequestLicense
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqAttentionNeeded
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqFailure
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqIdle
import com.intellij.ml.llm.activation.state.model.AipLicenseRequestResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AipLicenseRequestViewModelTest {

  /** Runs [block] in a view model scope that is cancelled after it. */
  private fun requests(block: suspend Requests.() -> Unit) = runBlocking {
    val scope = CoroutineScope(coroutineContext + Job())
    try {
      Requests(scope).block()
    } finally {
      scope.cancel()
    }
  }

  private class Requests(val scope: CoroutineScope) {
    /** A view model that answers each request with the next of [results]. */
    fun viewModel(vararg results: AipLicenseRequestResult, isRetryAllowed: Boolean = true): AipLicenseRequestViewModel {
      // One result per request, in order; a request past the last one fails in removeFirst on the
      // empty deque.
      val queue = ArrayDeque(results.toList())
      return AipLicenseRequestViewModel(scope, object : AiaViewExit {}, isRetryAllowed) { queue.removeFirst() }
    }

    /** Sends the request through the shown state's sink, as its control does, and awaits [expected]. */
    suspend fun AipLicenseRequestViewModel.request(expected: (AipLicenseRequestViewModel) -> AipLicenseRequestUi) {
      uiState.value.sink.emitIntent(RequestLicense)
      // A timeout ends the wait with null rather than throwing, so a missing state fails in the
      // assertEquals below, which shows both values.
      withTimeoutOrNull(5_000) { uiState.first { it == expected(this@request) } }
      assertEquals(expected(this), uiState.value)
    }
  }

  private fun denied(reason: AipLicenseDeniedReason?) = OpFailed(AipLicenseRequestFailure.LicenseDenied("denied", reason))

  @Test
  fun `the request intent runs the request and shows its refusal`() = requests {
    val viewModel = viewModel(denied(null))
    assertEquals(ReqIdle(viewModel), viewModel.uiState.value)
    // A denial with no reason shows its message as an error, with retry allowed by default.
    viewModel.request { ReqFailure(it, AipLicenseRequestFailureReason.FailError("denied"), true) }
  }

  @Test
  fun `auth required asks for sign-in whatever retry allows`() = requests {
    val viewModel = viewModel(OpFailed(AipLicenseRequestFailure.AuthRequired), isRetryAllowed = false)
    // Sign-in is asked for even though retry is not allowed.
    viewModel.request { AipLicenseRequestUi.ReqAuthRequired(it) }
  }

  @Test
  fun `denied reasons show their notice over the UI shown before`() = requests {
    // A function of the view model, since each expected state carries it as sink.
    val timedOut = { vm: AipLicenseRequestViewModel -> ReqFailure(vm, AipLicenseRequestFailureReason.FailTimeout, false) }
    val viewModel = viewModel(
      OpTerminated.OpTimeout,
      denied(AipLicenseDeniedReason.PersonalTosNotAccepted),
      denied(AipLicenseDeniedReason.TrialNoLinkedPaymentMethod),
      isRetryAllowed = false,
    )
    viewModel.request(timedOut)
    // The notice is laid over the timeout failure shown before it.
    viewModel.request { ReqAttentionNeeded(it, AttentionLicensePersonalTosNotAccepted(it, false), timedOut(it)) }
    // A second notice replaces the first, and forAttentionNotice keeps the timeout failure
    // underneath rather than nesting notices.
    viewModel.request { ReqAttentionNeeded(it, AttentionTrialNoLinkedPaymentMethod(it), timedOut(it)) }

    // A fresh view model lays the notice over ReqIdle; TrialMaxCountExceeded is expected to show
    // the no-linked-payment-method notice.
    viewModel(denied(AipLicenseDeniedReason.TrialMaxCountExceeded))
      .request { ReqAttentionNeeded(it, AttentionTrialNoLinkedPaymentMethod(it), ReqIdle(it)) }
  }

  @Test
  fun `error response, timeout, network failure and cancellation`() = requests {
    val viewModel = viewModel(
      OpFailed(AipLicenseRequestFailure.ErrorResponse("bad gateway")),
      OpTerminated.OpTimeout,
      OpTerminated.OpNetworkFailure("reset"),
      OpTerminated.OpCancellation,
      isRetryAllowed = false,
    )
    viewModel.request { ReqFailure(it, AipLicenseRequestFailureReason.FailError("bad gateway"), false) }
    viewModel.request { ReqFailure(it, AipLicenseRequestFailureReason.FailTimeout, false) }
    // A network failure is expected to show as FailUnhandledException.
    viewModel.request { ReqFailure(it, AipLicenseRequestFailureReason.FailUnhandledException, false) }
    // Cancellation returns the screen to idle.
    viewModel.request { ReqIdle(it) }
  }

  @Test
  fun `a newer intent cancels the handling of an older one`() = requests {
    val firstStarted = CompletableDeferred<Unit>()
    var firstCancelled = false
    var calls = 0
    val viewModel = AipLicenseRequestViewModel(scope, object : AiaViewExit {}, true) {
      // Only the first call suspends; later calls answer with a timeout at once.
      if (calls++ == 0) {
        firstStarted.complete(Unit)
        // Suspends until cancelled and records that it was.
        try { awaitCancellation() } finally { firstCancelled = true }
      }
      OpTerminated.OpTimeout
    }
    viewModel.emitIntent(RequestLicense)
    withTimeout(5_000) { firstStarted.await() }
    // The second intent goes through the shown state's sink and must end in the timeout failure of
    // the second call.
    viewModel.request { ReqFailure(it, AipLicenseRequestFailureReason.FailTimeout, true) }
    assertTrue(firstCancelled)
  }

  @Test
  fun `states are logged only when debug logging was on at construction`() = requests {
    // The java.util.logging logger named after the view model file's class, where its logs are
    // expected.
    val jul = Logger.getLogger("com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModelKt")
    val logged = mutableListOf<String>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
      override fun flush() {}
      override fun close() {}
    }
    jul.addHandler(handler)
    try {
      // At INFO the logger drops FINE, the level debug maps to, so the first view model is built
      // with debug off.
      jul.level = Level.INFO
      val builtWithoutDebug = viewModel(OpTerminated.OpTimeout)
      // FINE turns debug on for the second view model and stays on while both handle their
      // requests.
      jul.level = Level.FINE
      val builtWithDebug = viewModel(OpTerminated.OpTimeout)
      builtWithoutDebug.request { ReqFailure(it, AipLicenseRequestFailureReason.FailTimeout, true) }
      builtWithDebug.request { ReqFailure(it, AipLicenseRequestFailureReason.FailTimeout, true) }
      val failureLogged = "uiState: ${builtWithDebug.uiState.value}"
      // Logging may come after the state is seen, so this polls for up to 5 seconds before
      // asserting.
      withTimeoutOrNull(5_000) { while (synchronized(logged) { failureLogged !in logged }) delay(10) }
      synchronized(logged) {
        assertTrue(failureLogged in logged, "$logged")
        // A logged state includes its sink, the view model, in its string form, so no message may
        // contain the first view model's string.
        assertTrue(logged.none { "$builtWithoutDebug" in it }, "$logged")
      }
    } finally {
      jul.removeHandler(handler)
      // Null makes the logger take its level from its parent again.
      jul.level = null
    }
  }
}
