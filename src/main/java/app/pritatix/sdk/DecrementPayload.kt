/*
 * Serializable profile and property pair with an optional Double value, null unless given.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class DecrementPayload(
    val profileId: String,
    val property: String,
    val value: Double? = null,
)
