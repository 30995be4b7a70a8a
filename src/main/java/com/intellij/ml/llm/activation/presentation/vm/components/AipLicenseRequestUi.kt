package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink

sealed interface AipLicenseRequestIntent : AiaIntent {
  /** Requests the license, again when it is a retry. Every state's sink offers it. */
  data object RequestLicense : AipLicenseRequestIntent
}

/**
 * A license request's UI. Each state carries the sink that its controls send intents to.
 */
sealed interface AipLicenseRequestUi {
  /**
   * Data-class equality includes the sink, so two states are equal only when they hold the same
   * sink. Tests build expected states with the view model as that sink.
   */
  val sink: AiaIntentSink<AipLicenseRequestIntent>

  /**
   * The idle state that a request view starts in and that a cancelled request returns to.
   */
  data class ReqIdle(override val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseRequestUi {
    companion object {
      /** An idle state whose sink does nothing. */
      val noActionSupport = ReqIdle {}
    }
  }

  data class ReqFailure(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val reason: AipLicenseRequestFailureReason,
    val isRetryAllowed: Boolean,
  ) : AipLicenseRequestUi

  data class ReqAuthRequired(override val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseRequestUi

  /** A notice shown over [underUi], the UI that was shown before it. */
  data class ReqAttentionNeeded(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val notice: AipLicenseAttentionNotice,
    val underUi: AipLicenseRequestUi,
  ) : AipLicenseRequestUi {
    /**
     * Example: if prevUi is ReqAttentionNeeded(s, n1, ReqIdle(s)), the new state is
     * ReqAttentionNeeded(s, n2, ReqIdle(s)), with no nesting.
     */
    companion object {
      /** A notice replaces the one shown before, so notices never stack. */
      fun forAttentionNotice(
        sink: AiaIntentSink<AipLicenseRequestIntent>,
        notice: AipLicenseAttentionNotice,
        prevUi: AipLicenseRequestUi,
      ) = ReqAttentionNeeded(sink, notice, (prevUi as? ReqAttentionNeeded)?.underUi ?: prevUi)
    }
  }
}

/**
 * Only three reasons, so different op outcomes may share one, and a network failure's message is
 * not kept.
 */
sealed interface AipLicenseRequestFailureReason {
  data object FailTimeout : AipLicenseRequestFailureReason

  data object FailUnhandledException : AipLicenseRequestFailureReason

  data class FailError(val message: String) : AipLicenseRequestFailureReason
}

/**
 * Each notice carries its own sink, so its controls can send a new request.
 */
sealed interface AipLicenseAttentionNotice {
  data class AttentionLicensePersonalTosNotAccepted(
    val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val isRetryAllowed: Boolean,
  ) : AipLicenseAttentionNotice

  /**
   * Unlike the terms notice, this one carries no retry flag.
   */
  data class AttentionTrialNoLinkedPaymentMethod(val sink: AiaIntentSink<AipLicenseRequestIntent>) : AipLicenseAttentionNotice
}
