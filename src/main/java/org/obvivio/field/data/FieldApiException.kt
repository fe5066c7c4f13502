package org.obvivio.field.data

/**
 * A refusal by the Field API: the HTTP status, the service's code (HTTP_<status> when the answer
 * was not the service's own) and the wait that its Retry-After asked for.
 */
class FieldApiException(message: String, val status: Int, val code: String = "", val retryAfterMillis: Long = 0L) : Exception(message)
