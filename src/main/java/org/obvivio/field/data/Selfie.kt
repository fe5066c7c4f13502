/*
 * Holds one captured selfie with its face count, blink flag and nonce.
 */
package org.obvivio.field.data

data class Selfie(val data: String, val faceCount: Int, val blink: Boolean, val nonce: String)
