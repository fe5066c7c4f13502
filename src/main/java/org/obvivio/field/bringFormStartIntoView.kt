/*
 * Suspends until the given requester has brought its attached content into view.
 */
package org.obvivio.field

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bringFormStartIntoView(formStart: BringIntoViewRequester) = formStart.bringIntoView()
