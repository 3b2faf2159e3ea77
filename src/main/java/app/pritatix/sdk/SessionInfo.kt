/*
 * Immutable value pairing a session id with its estimated expiry and time-to-live.
 */
package app.pritatix.sdk

data class SessionInfo(
    val id: String,
    val estimatedExpiresAt: Long,
    val estimatedTtlMs: Long
)
