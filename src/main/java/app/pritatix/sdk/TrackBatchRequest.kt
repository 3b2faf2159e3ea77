/*
 * Serializable wrapper that carries a list of raw JSON objects under a single batch field.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TrackBatchRequest(val batch: List<JsonObject>)
