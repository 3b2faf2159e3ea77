/*
 * Holds the inputs of an experiment assignment request as a serializable payload; the three maps
 * carry values of any type through AnySerializer.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * Only experimentId must be given, and every other field defaults to null.
 */
@Serializable
data class ExperimentAssignmentRequest(
    val experimentId: String,
    val userId: String? = null,
    val deviceId: String? = null,
    val eventName: String? = null,
    val profile: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val sessionProperties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
    val properties: Map<String, @Serializable(with = AnySerializer::class) Any?>? = null,
)
