/*
 * Holds a decoded batch track reply: optional session fields plus a list of track results.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so any key may be missing when decoding.
 */
@Serializable
internal data class TrackBatchResponse(
    val sessionId: String? = null,
    val estimatedSessionTtlMs: Long? = null,
    val estimatedSessionExpiresAt: Long? = null,
    val results: List<TrackResponse>? = null
)
