/*
 * Holds one tracked event's name, optional properties serialized through AnySerializer, and
 * optional profile id.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class TrackPayload(
    val name: String,
    val properties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val profileId: String? = null
)
