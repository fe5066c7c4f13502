package org.obvivio.field.legacy

/** The start selfie sent with start_class, and the ids of its verification. */
data class StartSelfieEvidence(
    val jpegDataUrl: String,
    val blinkVerified: Boolean,
    val detectedFaceCount: Int,
    val captureNonce: String,
    val sessionId: String,
    val responseToken: String
)
