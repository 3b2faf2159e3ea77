/*
 * Serializable attribution result whose six string fields have no defaults, so each must be
 * present when decoding.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class ResolveInstallAttributionResult(
    val id: String,
    val deepLinkId: String,
    val clickId: String,
    val resultType: String,
    val confidence: String,
    val matchedBy: String
)
