/*
 * Models the steps that stalled an activation, each keeping the result its op ended with and the
 * function that starts the op again. Every pending interface names one step and nests its stalled
 * class, which fixes the op's result type: an HTTP error for the Grazie steps, a failure or
 * license list for the fetch, and a message for the agreement load. Since the base class is an
 * AiaActivationStalled, each such object serves directly as an activation's outcome.
 */
package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.GrazieHttpError
import com.intellij.ml.llm.activation.state.model.op.OpResult

import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.Deferred

/**
 * The Grazie steps fail with an HTTP error and succeed with no value.
 */
typealias GrazieOpResult = OpResult<GrazieHttpError, Unit>

/**
 * A license request fails with one of the request failures or succeeds with the list of licenses.
 */
typealias AipLicenseRequestResult = OpResult<AipLicenseRequestFailure, PersistentList<AipLicense>>

/**
 * A step whose op ended with [result] and stalled the activation. Whoever runs the activation
 * creates it with [retry], which starts the op again at once and returns the new attempt.
 */
sealed class AiaActivationStalledOp<T : OpResult<*, *>>(
  val result: T,
  private val retry: () -> Deferred<T>,
) : AiaActivationStalled {
  // Each call runs retry again and yields a fresh Deferred, while result keeps the outcome this op
  // ended with.
  fun retryNow(): Deferred<T> = retry()
}

sealed interface AipLicenseFetchPending {
  class AipLicenseFetchFailure(result: AipLicenseRequestResult, retry: () -> Deferred<AipLicenseRequestResult>) :
    AiaActivationStalledOp<AipLicenseRequestResult>(result, retry), AipLicenseFetchPending
}

sealed interface AipLicenseAgreementLoadPending {
  /** The failure is the agreement load's error message. */
  class AipLicenseAgreementLoadFailure(
    result: OpResult<String, Unit>,
    retry: () -> Deferred<OpResult<String, Unit>>,
  ) : AiaActivationStalledOp<OpResult<String, Unit>>(result, retry), AipLicenseAgreementLoadPending
}

sealed interface GrazieJbaAuthPending {
  /**
   * The auth step has two stalled kinds that carry the same result type, so only the class tells
   * them apart.
   */
  class GrazieJbaAuthLicenseRejected(result: GrazieOpResult, retry: () -> Deferred<GrazieOpResult>) :
    AiaActivationStalledOp<GrazieOpResult>(result, retry), GrazieJbaAuthPending

  class GrazieJbaAuthGenericAuthFailure(result: GrazieOpResult, retry: () -> Deferred<GrazieOpResult>) :
    AiaActivationStalledOp<GrazieOpResult>(result, retry), GrazieJbaAuthPending
}

sealed interface GrazieCloudUrlPending {
  class GrazieUrlResolveFailure(result: GrazieOpResult, retry: () -> Deferred<GrazieOpResult>) :
    AiaActivationStalledOp<GrazieOpResult>(result, retry), GrazieCloudUrlPending
}

sealed interface GrazieQuotaPending {
  class GrazieQuotaRefreshFailure(result: GrazieOpResult, retry: () -> Deferred<GrazieOpResult>) :
    AiaActivationStalledOp<GrazieOpResult>(result, retry), GrazieQuotaPending
}

sealed interface GrazieQuotaRefillPending {
  class GrazieQuotaRefillRefreshFailure(result: GrazieOpResult, retry: () -> Deferred<GrazieOpResult>) :
    AiaActivationStalledOp<GrazieOpResult>(result, retry), GrazieQuotaRefillPending
}
