package com.intellij.ml.llm.activation.state.model.op

/**
 * How an operation ended: completed, with a value or a failure of type F, or terminated before it
 * could complete.
 */
sealed interface OpResult<out F, out R> {
  /**
   * F and R are covariant, and each case fixes the other side to Nothing, so every case fits any
   * OpResult with matching F or R.
   */
  sealed interface OpCompleted<out F, out R> : OpResult<F, R> {
    data class OpSucceeded<out R>(val value: R) : OpCompleted<Nothing, R>

    data class OpFailed<out F>(val failure: F) : OpCompleted<F, Nothing>
  }

  /**
   * Terminations carry neither F nor R, so they fit every op's result type.
   */
  sealed interface OpTerminated : OpResult<Nothing, Nothing> {
    data object OpTimeout : OpTerminated

    data object OpCancellation : OpTerminated

    data class OpNetworkFailure(val message: String) : OpTerminated

    /**
     * Keeps the Throwable itself, so its type and stack survive for whoever reads the result.
     */
    data class OpUnhandledException(val exception: Throwable) : OpTerminated
  }
}
