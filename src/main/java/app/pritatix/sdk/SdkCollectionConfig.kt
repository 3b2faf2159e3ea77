/*
 * Decodes collection settings; missing fields leave collection disabled and the blocked-property
 * list, rule list and event map null.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkCollectionConfig(
    val enabled: Boolean = false,
    val blockedProperties: List<String>? = null,
    val rules: List<SdkEventRuleConfig>? = null,
    val events: Map<String, SdkEventRuleConfig>? = null,
)
