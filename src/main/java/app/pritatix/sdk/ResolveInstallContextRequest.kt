package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * Request body for resolving an install context.
 *
 * `platform` and `firstOpenedAt` are required; every other field is optional.
 */
@Serializable
internal data class ResolveInstallContextRequest(
    val projectId: String? = null,
    val platform: String,
    val deviceId: String? = null,
    val profileId: String? = null,
    val sessionId: String? = null,
    val clickId: String? = null,
    val smartPageToken: String? = null,
    val installReferrer: String? = null,
    val deepLinkUrl: String? = null,
    val appInstalledAt: String? = null,
    val firstOpenedAt: String,
    val isFirstAppOpen: Boolean = false,
    val appVersion: String? = null,
    val buildNumber: String? = null,
    val timezone: String? = null,
    val locale: String? = null,
)
