package app.pritatix.sdk

import java.net.URL

/**
 * Configuration for the PritaTix SDK.
 *
 * @property appId UUID of the PritaTix app (required, validated on construction).
 * @property secretKey Optional secret key for authentication.
 * @property endpoint API endpoint URL.
 * @property platform Platform identifier (default: "kotlin").
 * @property version SDK version string (default: "1.1.5").
 * @property deferUntilIdentify Defer tracking until identify() is called (default: false).
 * @property enabled Whether tracking is enabled (default: true).
 * @property shouldTrack Callback deciding whether an event is tracked. Return false to drop.
 * @property shouldCaptureRequest Callback deciding whether an outbound request is captured.
 * @property onSessionUpdated Callback invoked when the session changes.
 * @property verbose Enable verbose logging (default: false).
 * @property maxRetries Maximum number of retry attempts (default: 3).
 * @property initialRetryDelayMs Initial delay between retries in ms (default: 500).
 * @property userAgent Optional custom User-Agent override.
 * @property appVersion Optional app version.
 * @property buildNumber Optional build number.
 * @property language Device language code (e.g. "en-US").
 * @property country Country code.
 * @property maxSessionTimeoutInMin Optional session timeout in minutes.
 * @property captureScreenViews Enable screen view capture (default: false).
 * @property captureDeepLinks Enable deep link capture (default: false).
 * @property captureInstallAttribution Enable install attribution capture (default: false).
 * @property captureSessionOnInit Start a session on init (default: true).
 * @property captureViewTags Enable view tag capture (default: false).
 * @property captureAppLifecycle Enable app lifecycle event capture (default: false).
 * @property captureVariants Feature-flag variant capture options.
 * @property collectionConfig Enable remote collection config (default: true).
 * @property allowEvents Local on-device event allowlist rules.
 * @property blockEvents Local on-device event denylist.
 * @property blockProperties Local on-device property denylist.
 * @property capturePushLifecycle Enable push lifecycle capture (default: false).
 * @property defaultNotificationTtlMs Optional default notification TTL in ms.
 * @property captureNativeCrashes Enable native crash capture (default: false).
 * @property captureErrors Capture uncaught exceptions (default: false).
 * @property batchEnable When true, events are sent in batches (default: false).
 * @property batchSize Number of events per batch (default: 10).
 * @property batchTimeoutMs Batch timeout in ms (default: 5000).
 */
data class PritaTixOptions(
    val appId: String,
    val secretKey: String? = null,
    val endpoint: String = "https://api.events-service.example",
    val platform: String = "kotlin",
    val version: String = SDK_VERSION,
    val deferUntilIdentify: Boolean = false,
    val enabled: Boolean = true,
    val shouldTrack: ((TrackHandlerPayload) -> Boolean)? = null,
    val shouldCaptureRequest: ((URL, TrackHandlerPayload) -> Boolean)? = null,
    val onSessionUpdated: ((SessionInfo) -> Unit)? = null,
    val verbose: Boolean = false,
    val maxRetries: Int = 3,
    val initialRetryDelayMs: Long = 500,
    val userAgent: String? = null,
    val appVersion: String? = null,
    val buildNumber: String? = null,
    val language: String? = null,
    val country: String? = null,
    val maxSessionTimeoutInMin: Int? = null,
    val captureScreenViews: Boolean = false,
    val captureDeepLinks: Boolean = false,
    val captureInstallAttribution: Boolean = false,
    val captureSessionOnInit: Boolean = true,
    val captureViewTags: Boolean = false,
    val captureAppLifecycle: Boolean = false,
    val captureVariants: CaptureVariantsOptions? = null,
    val collectionConfig: Boolean = true,
    val allowEvents: List<LocalSdkEventRule> = emptyList(),
    val blockEvents: List<String> = emptyList(),
    val blockProperties: List<String> = emptyList(),
    val capturePushLifecycle: Boolean = false,
    val defaultNotificationTtlMs: Long? = null,
    val captureNativeCrashes: Boolean = false,
    val captureErrors: Boolean = false,
    val batchEnable: Boolean = false,
    val batchSize: Int = 10,
    val batchTimeoutMs: Long = 5000,
) {
    // Runs on every construction, including copy(), so copying with a malformed appId throws as
    // well. No other field is checked here, which means limits such as batchSize or maxRetries
    // reach callers unchanged.
    init {
        // Accepts only the 8-4-4-4-12 hex layout with either letter case, so
        // "123e4567-e89b-12d3-a456-426614174000" passes while braces, surrounding spaces or a
        // missing hyphen fail. Version and variant digits are not checked. A failure throws
        // IllegalArgumentException from the constructor.
        require(UUID_REGEX.matches(appId)) { "PritaTix appId must be a valid UUID" }
    }

    // Private, so the pattern cannot be used outside this class.
    private companion object {
        /**
         * Compiled once when the class loads and shared by every instance, so construction does
         * not rebuild the pattern. The anchors make the whole string match and leave no room for
         * extra characters.
         */
        val UUID_REGEX = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )
    }
}
