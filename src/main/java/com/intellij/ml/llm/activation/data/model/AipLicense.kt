/*
 * Holds a license's id, the one value that names a license.
 */
package com.intellij.ml.llm.activation.data.model

data class AipLicense(val licenseId: String)
