/*
 * Serializable data for one event rule; every field is nullable and defaults to null, so keys
 * absent from the input decode to null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkEventRuleConfig(
    val eventName: String? = null,
    val action: SdkEventRuleAction? = null,
    val clientIds: List<String>? = null,
    val enabled: Boolean? = null,
    val allowedProperties: List<String>? = null,
    val blockedProperties: List<String>? = null,
    val filters: List<SdkEventFilter>? = null
)
