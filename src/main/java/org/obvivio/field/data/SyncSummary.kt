/*
 * Immutable value that groups three counts and a retry flag, compared by value.
 */
package org.obvivio.field.data

data class SyncSummary(val synced: Int, val needsReview: Int, val requiresSignIn: Int, val retryNeeded: Boolean)
