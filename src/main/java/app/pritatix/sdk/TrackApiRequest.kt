/*
 * Serializable event envelope holding a type string, a generic payload and an optional timestamp
 * that defaults to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class TrackApiRequest<T>(
    val type: String,
    val payload: T,
    val __timestamp: String? = null,
)
