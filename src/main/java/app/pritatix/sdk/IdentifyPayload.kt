package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * The profile that identify() ties later events to; the optional fields are its profile data.
 */
@Serializable
data class IdentifyPayload(
    val profileId: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val properties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val sessionId: String? = null,
)
