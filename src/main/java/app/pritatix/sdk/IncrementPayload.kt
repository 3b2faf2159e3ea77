/*
 * Serializable payload of a profile id, a property name and an optional numeric value that
 * defaults to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class IncrementPayload(
  val profileId: String,
  val property: String,
  val value: Double? = null
)
