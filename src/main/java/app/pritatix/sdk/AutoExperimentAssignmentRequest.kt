/*
 * Serializable request payload carrying optional assignment modes, user, device and session
 * identifiers, and three free-form property maps, with every field defaulting to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * The map values are typed Any?, so each one is encoded through AnySerializer rather than a
 * generated serializer.
 */
@Serializable
data class AutoExperimentAssignmentRequest(
    val modes: List<AutoExperimentAssignmentMode>? = null,
    val userId: String? = null,
    val deviceId: String? = null,
    val sessionId: String? = null,
    val profile: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val sessionProperties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val properties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
)
