/*
 * Serializable rule action whose three values are encoded as the lowercase names allow, block and
 * transform.
 */
package app.pritatix.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class SdkEventRuleAction {
    @SerialName("allow") ALLOW,
    @SerialName("block") BLOCK,
    @SerialName("transform") TRANSFORM
}
