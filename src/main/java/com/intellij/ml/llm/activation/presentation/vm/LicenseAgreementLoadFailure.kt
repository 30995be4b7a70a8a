/*
 * No-field failure marker; default equals means two distinct instances never match.
 */
package com.intellij.ml.llm.activation.presentation.vm

class LicenseAgreementLoadFailure : AiaPendingActionFailure()
