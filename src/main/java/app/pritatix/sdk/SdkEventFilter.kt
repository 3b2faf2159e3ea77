/*
 * Serializable event filter of type and operator, with optional JSON value and property name
 * defaulting to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class SdkEventFilter(
    val type: String,
    val operator: String,
    val value: JsonElement? = null,
    val propertyName: String? = null
)
