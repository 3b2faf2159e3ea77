/*
 * Internal serializable session data; each field defaults to null, so missing keys still decode.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackResponse(
    val sessionId: String? = null,
    val estimatedSessionTtlMs: Long? = null,
    val estimatedSessionExpiresAt: Long? = null
)
