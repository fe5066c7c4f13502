/*
 * Error carrying a user-facing message, the HTTP status (0 without connection) and an optional
 * server code.
 */
package org.obvivio.field.legacy

class ApiException(message: String, val status: Int, val code: String = "") : Exception(message)
