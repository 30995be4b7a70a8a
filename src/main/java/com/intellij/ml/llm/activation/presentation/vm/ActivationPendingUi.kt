/*
 * Models every state the pending-activation screen can show as a closed set: loading, ready
 * confirmation, a provisioner failure holding only a message, and a family of retryable failures.
 * Each retryable case extends one open class, so a consumer can read its retry callback, action,
 * license id and optional message without matching the subtype.
 */
package com.intellij.ml.llm.activation.presentation.vm

sealed interface ActivationPendingUi {

    data object Loading : ActivationPendingUi

    data object ReadyConfirmation : ActivationPendingUi

    data class IdeProvisionerFailure(
        val errorMessage: String,
    ) : ActivationPendingUi

    /**
     * errorMessage defaults to null, and only NetworkFailure supplies one; the other subclasses
     * pass action and licenseId by name to skip it.
     */
    open class FailureWithRetry(
        open val onRetry: () -> Unit,
        open val errorMessage: AiaPendingErrorMessage? = null,
        open val action: AiaPendingActionFailure,
        open val licenseId: String,
    ) : ActivationPendingUi

    data class NetworkFailure(
        override val onRetry: () -> Unit,
        override val errorMessage: AiaPendingErrorMessage,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, errorMessage, action, licenseId)

    /**
     * This case and the ones after it carry identical fields and differ only by type.
     */
    data class Timeout(
        override val onRetry: () -> Unit,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, action = action, licenseId = licenseId)

    data class LicenseAgreementLoadingFailed(
        override val onRetry: () -> Unit,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, action = action, licenseId = licenseId)

    data class Cancelled(
        override val onRetry: () -> Unit,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, action = action, licenseId = licenseId)

    data class InternalError(
        override val onRetry: () -> Unit,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, action = action, licenseId = licenseId)

    data class AuthenticationRequired(
        override val onRetry: () -> Unit,
        override val action: AiaPendingActionFailure,
        override val licenseId: String,
    ) : FailureWithRetry(onRetry, action = action, licenseId = licenseId)

}
