/*
 * Serializable record that pairs an experiment's id and name with the id and name of one of its
 * variants.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class ExperimentAttribution(
  val experimentId: String,
  val experimentName: String,
  val variantId: String,
  val variantName: String,
)
