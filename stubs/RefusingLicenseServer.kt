// Stand-in for the licence server, which can't be had here: it refuses every request and never
// gives out a license. No key, flag or setting lets a request pass it.
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.state.model.AipLicenseRequestResult
import com.intellij.ml.llm.activation.state.model.op.OpResult

object RefusingLicenseServer {
  suspend fun requestLicense(): AipLicenseRequestResult =
    OpResult.OpCompleted.OpFailed(AipLicenseRequestFailure.LicenseDenied("the licence server stand-in refuses every request", null))
}
