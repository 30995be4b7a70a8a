package com.intellij.ml.llm.activation.data.model.result

/** The response header that carries the id under which the server traced the request. */
const val GRAZIE_TRACE_ID_HEADER = "Grazie-Trace-Id"

/**
 * A Grazie request answered with an HTTP error. Its string form is what the user sees.
 */
class GrazieHttpError(val code: Int, val headers: Map<String, String> = emptyMap()) {
  /**
   * Only the status code appears here; the headers, the trace id included, never show in this
   * string.
   */
  override fun toString() = "HTTP error $code"
}

/** Header names compare without case, as in HTTP. */
fun getGrazieTraceId(error: GrazieHttpError): String? =
  error.headers.entries.firstOrNull { it.key.equals(GRAZIE_TRACE_ID_HEADER, ignoreCase = true) }?.value
