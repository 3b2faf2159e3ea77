/*
 * Bundles optional app, device and user fields into one serializable value; each defaults to null,
 * so callers may set any subset.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * Property values are typed Any?, so they are encoded through AnySerializer.
 */
@Serializable
data class RemoteConfigContext(
    val platform: String? = null,
    val appVersion: String? = null,
    val buildNumber: String? = null,
    val language: String? = null,
    val country: String? = null,
    val profileId: String? = null,
    val sessionId: String? = null,
    val randomSeed: String? = null,
    val userProperties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null
)
