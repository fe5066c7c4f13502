/*
 * Immutable district row, built from a districts array by JSONObject.districts().
 */
package org.obvivio.field.legacy

data class District(val id: Int, val name: String, val state: String, val country: String)
