/*
 * Enumerates record delivery states, each paired with a short display title.
 */
package org.obvivio.field.data

enum class DeliveryState(val title: String) {
    LOCAL_ONLY("Review only"),
    PENDING("Pending sync"),
    WAITING_SERVICE("Awaiting server integration"),
    SENDING("Sending"),
    SYNCED("Synced"),
    NEEDS_REVIEW("Needs review"),
    AUTH_REQUIRED("Sign in to sync")
}
