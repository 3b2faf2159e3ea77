/*
 * Decodes an install-context reply whose attribution result defaults to null when the field is
 * absent.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
internal data class ResolveInstallContextResponse(
    val attribution: ResolveInstallAttributionResult? = null,
)
