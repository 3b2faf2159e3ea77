/*
 * Serializable config payload whose fields all default to null, so responses that omit any key
 * still decode.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkConfigResponse(
    val version: String? = null,
    val ttlSec: Int? = null,
    val maxSessionTimeoutInMin: Int? = null,
    val collection: SdkCollectionConfig? = null
)
