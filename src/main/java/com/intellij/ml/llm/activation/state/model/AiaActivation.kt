package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicense

/**
 * An activation as whoever runs it publishes it. Open, not data: each published activation is a
 * new state.
 */
open class AiaActivation(val outcome: AiaActivationOutcome)

/**
 * An activation that goes through a license journey, whose choice names the license.
 */
class AiProJbaActivation(
  outcome: AiaActivationOutcome,
  val licenseJourney: AipLicenseJourney?,
) : AiaActivation(outcome)

/**
 * Every layer down to the picked license may be null. The pending screen tests expect an empty
 * license id whenever no license is picked.
 */
class AipLicenseJourney(val licenseChoiceStep: AipLicenseChoiceStep?)

/** The outcome is null until the license choice is made. */
class AipLicenseChoiceStep(val outcome: Result<AipLicenseChoice>?)

class AipLicenseChoice(val pickedLicense: AipLicense?)

/**
 * Where an activation stands: completed, or one of the incomplete outcomes.
 */
sealed interface AiaActivationOutcome {
  /** Null when nothing is pending any more. */
  val incompleteOrNull: AiaActivationIncomplete?
    get() = this as? AiaActivationIncomplete
}

/**
 * A data object: a single instance with stable equality, so matching on it needs no instance.
 */
data object AiaActivationCompleted : AiaActivationOutcome

sealed interface AiaActivationIncomplete : AiaActivationOutcome

/** A step is running. */
data object AiaActivationProgressing : AiaActivationIncomplete

/** The activation waits on something outside the steps it runs. */
data object AiaActivationRoadblocked : AiaActivationIncomplete

/** A step failed and the activation stopped there. */
sealed interface AiaActivationStalled : AiaActivationIncomplete

/**
 * AieFailure is both restricted and stalled, so code that matches stalled outcomes also sees it.
 */
sealed interface AieRestricted {
  data class AieFailure(val errorMessage: String) : AieRestricted, AiaActivationStalled
}
