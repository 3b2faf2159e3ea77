/*
 * Serializable config payload; values go through AnySerializer, and an absent parameters field
 * decodes to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfigResponse(
    val parameters: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null
)
