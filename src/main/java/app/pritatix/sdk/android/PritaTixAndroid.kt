/*
 * Binds the platform-neutral PritaTix client to Android. It persists the session id, batch queue,
 * pending revenues, SDK config and build numbers in SharedPreferences, using keys scoped by appId.
 * The constructor restores that state, sets device and package properties, registers
 * AutoCaptureManager and decides whether to report an install, update or reinstall. Install
 * attribution runs on the client's coroutine scope: it sends the install referrer and any opened
 * deep link to a backend resolver, and an AtomicBoolean allows at most one install event per
 * instance. Notification helpers build payloads from intent extras or maps and decide whether an
 * incoming push has already expired; the companion singleton is the usual entry point.
 */
package app.pritatix.sdk.android

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import app.pritatix.sdk.PritaTix
import app.pritatix.sdk.PritaTixOptions
import app.pritatix.sdk.FlashNotificationEvent
import app.pritatix.sdk.FlashNotificationPayload
import app.pritatix.sdk.PendingRevenueEntry
import app.pritatix.sdk.ResolveInstallContextRequest
import app.pritatix.sdk.ResolveInstallContextResponse

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Android analytics client.
 * Initialize once in Application.onCreate().
 *
 * Inherits all public methods from [PritaTix].
 *
 * Remote SDK configuration is refreshed during initialization.
 *
 * Also includes Android-specific helpers:
 *   [onNewIntent] — deep link capture for standard Android activities.
 *   [attachViewTracking] — one-liner view click tracking.
 */
class PritaTixAndroid(
    private val application: Application,
    options: PritaTixOptions,
) : PritaTix(options.copy(platform = "android")) {
    /**
     * Shares the flash_analytics preferences file with sharedPrefs(), under the device_id key.
     */
    private val deviceIdManager = DeviceIdManager(application)
    /**
     * Receives this client, so deep links seen in the lifecycle callbacks are routed back into
     * captureDeepLink below.
     */
    private val autoCaptureManager = AutoCaptureManager(this, opts)
    /**
     * The init-time resolution and any resolution started by a deep link can both reach the
     * install branch on scope. compareAndSet lets only the first of them track the install.
     */
    private val installEventFired = AtomicBoolean(false)
    private val jsonCodec = Json { ignoreUnknownKeys = true }
    /**
     * The build number of a first install, or null. It is read inside coroutines launched by
     * captureDeepLink, so later resolutions can still report that install.
     */
    @Volatile
    private var pendingInstallBuildNumber: Long? = null

    init {
        // Restore persisted SDK config
        restorePersistedSdkConfig()

        // Restore persisted revenues and batch queue
        restorePersistedRevenues()
        restorePersistedBatchQueue()

        // Restore persisted session ID if still valid
        val storedId = sharedPrefs().getString(sessionIdKey(), null)
        val storedExpiry = sharedPrefs().getLong(sessionTsKey(), 0)
        // The stored long is an absolute expiry time. The session is reused only while that time
        // is in the future; otherwise both keys are removed.
        if (storedId != null && storedExpiry > System.currentTimeMillis()) {
            restoreSessionId(storedId, storedExpiry)
            refreshCapturedVariants()
        } else {
            sharedPrefs()
                .edit()
                .remove(sessionIdKey())
                .remove(sessionTsKey())
                .apply()
        }

        // Set device ID as a global property
        setGlobalProperties(mapOf("__deviceId" to deviceIdManager.getOrCreate()))

        setDefaultProperties()

        // Sync remote SDK config.
        refreshSdkConfig()

        // Track session initialization.
        trackSessionInitialized()

        // Auto-capture Activity lifecycle events.
        application.registerActivityLifecycleCallbacks(autoCaptureManager)

        // Check install/update only when app lifecycle capture owns install tracking.
        val installBuildNumber = if (opts.captureAppLifecycle) checkInstallOrUpdate() else null
        // checkInstallOrUpdate returns a value only on a first install. An update is tracked
        // inside it, and it returns null.
        pendingInstallBuildNumber = installBuildNumber

        // With attribution on, the install event waits for resolveInstallAttribution so that it
        // can become app_reinstalled. Otherwise it is tracked here and BUILD_KEY is written at
        // once, which keeps later launches from seeing a first install.
        if (opts.captureInstallAttribution) {
            scope.launch {
                // The install event is reported once attribution has been resolved.
                resolveInstallAttribution(
                    uri = null,
                    installBuildNumber = installBuildNumber,
                )
            }
        } else if (installBuildNumber != null) {
            trackAfterSessionInit("app_installed")
            sharedPrefs().edit().putLong(BUILD_KEY, installBuildNumber).apply()
        }

        // Crash capture — install the crash handler and flush any crash reports
        // stored by a previous run.
        if (opts.captureNativeCrashes || opts.captureErrors) {
            FlashCrashHandler.install(application)
            flushPendingCrashReports(application)
        }
    }

    /**
     * The base client's device id comes from the value persisted by DeviceIdManager.
     */
    override fun fetchDeviceId(): String = deviceIdManager.getOrCreate()

    // ─── Android-Specific API ────────────────────────────────────────────────

    /**
     * Call from Activity.onNewIntent() to capture deep links.
     */
    fun onNewIntent(intent: Intent?) {
        autoCaptureManager.onNewIntent(intent)
    }

    internal fun captureDeepLink(uri: Uri) {
        // Null URI parts are left out of the event properties.
        track("deep_link_opened", mapOf(
            "__url" to uri.toString(),
            "__path" to uri.path,
            "scheme" to uri.scheme,
            "host" to uri.host,
            "query" to uri.query,
        ).filterValues { it != null })
        // Every opened deep link starts a resolution that carries the URI, even long after
        // install, because resolveInstallAttribution proceeds whenever a URI is given.
        if (opts.captureInstallAttribution) {
            scope.launch {
                // Attach the full opened URI to the backend resolver.
                resolveInstallAttribution(
                    uri = uri,
                    installBuildNumber = pendingInstallBuildNumber,
                )
            }
        }
    }

    fun trackNotificationEvent(
        event: FlashNotificationEvent,
        intent: Intent,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        fallbackNotificationId: String? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        // Extras are flattened with Bundle.toMap. When no payload can be built, the event is
        // dropped without error.
        val payload = FlashNotificationSupport.payloadFromValues(
            intent.extras?.toMap().orEmpty(),
            fallbackNotificationId = fallbackNotificationId
        ) ?: return
        super.trackNotificationEvent(event, payload, source, appState, coldStart, properties)
    }

    fun trackNotificationEvent(
        event: FlashNotificationEvent,
        values: Map<String, Any?>,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        fallbackNotificationId: String? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        val payload = FlashNotificationSupport.payloadFromValues(
            values,
            fallbackNotificationId = fallbackNotificationId
        ) ?: return
        super.trackNotificationEvent(event, payload, source, appState, coldStart, properties)
    }

    internal fun trackNotificationEventBlocking(
        event: FlashNotificationEvent,
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        // Unlike the other notification methods here, this one sends through trackBlocking, and it
        // returns early when capturePushLifecycle is off.
        if (!opts.capturePushLifecycle) return

        // Payload properties go in first, then the payload's own fields, then the optional
        // arguments, then the caller's properties. Later puts win, so a caller key such as source
        // overrides the argument of the same name.
        val eventProperties = payload.properties.toMutableMap<String, Any?>().apply {
            this["notificationId"] = payload.notificationId
            payload.messageId?.let { this["messageId"] = it }
            payload.campaignId?.let { this["campaignId"] = it }
            payload.provider?.let { this["provider"] = it }
            payload.actionId?.let { this["actionId"] = it }
            payload.actionLabel?.let { this["actionLabel"] = it }
            source?.let { this["source"] = it }
            appState?.let { this["appState"] = it }
            coldStart?.let { this["coldStart"] = it }
            putAll(properties)
        }

        trackBlocking(event.eventName, eventProperties)
    }

    fun createNotificationOpenPendingIntent(
        values: Map<String, Any?>,
        requestCode: Int,
        targetActivity: Class<*>? = null
    ): PendingIntent = FlashNotificationSupport.createOpenIntent(application, values, requestCode, targetActivity)

    fun createNotificationDeletePendingIntent(
        values: Map<String, Any?>,
        requestCode: Int
    ): PendingIntent = FlashNotificationSupport.createDeleteIntent(application, values, requestCode)

    fun createNotificationActionPendingIntent(
        values: Map<String, Any?>,
        requestCode: Int,
        targetActivity: Class<*>? = null
    ): PendingIntent = FlashNotificationSupport.createActionIntent(application, values, requestCode, targetActivity)

    fun handleIncomingNotificationLifecycle(
        values: Map<String, Any?>,
        source: String = "android_notification_service",
        appState: String = "background",
        fallbackNotificationId: String? = null,
        nowMs: Long = System.currentTimeMillis(),
        fallbackReferenceTimestampMs: Long? = null,
        expiredEvent: FlashNotificationEvent = FlashNotificationEvent.EXPIRED,
        deliveredEvent: FlashNotificationEvent = FlashNotificationEvent.DELIVERED
    ): NotificationDeliveryDecision {
        // Expiry is read from the payload as expiresAt or expires_at, as a string or a number,
        // with the camelCase string tried first. A string that does not parse as a Long falls
        // through to the next form.
        val payloadExpiresAt = (values["expiresAt"] as? String)?.toLongOrNull()
            ?: (values["expires_at"] as? String)?.toLongOrNull()
            ?: (values["expiresAt"] as? Number)?.toLong()
            ?: (values["expires_at"] as? Number)?.toLong()
        // Without a payload expiry, defaultNotificationTtlMs is added to
        // fallbackReferenceTimestampMs when that is positive, else to nowMs; e.g. a TTL of 60000
        // and a reference of 1000 give 61000. With neither, expiresAt stays null and the
        // notification counts as delivered.
        val expiresAt = payloadExpiresAt
            ?: opts.defaultNotificationTtlMs?.let { ttlMs ->
                val referenceTimestampMs = if (
                    fallbackReferenceTimestampMs != null && fallbackReferenceTimestampMs > 0L
                ) {
                    fallbackReferenceTimestampMs
                } else {
                    nowMs
                }
                referenceTimestampMs + ttlMs
            }
        // The comparison is strict, so a notification checked exactly at expiresAt is still
        // delivered.
        val event = if (expiresAt != null && nowMs > expiresAt) expiredEvent else deliveredEvent
        // A derived expiry is added under expiresAt so that it is passed to payloadFromValues with
        // the other values. A payload expiry is already present, so the values are left as they
        // are.
        val propertiesValues = if (payloadExpiresAt == null && expiresAt != null) {
            values + ("expiresAt" to expiresAt)
        } else {
            values
        }
        trackNotificationEvent(
            event = event,
            values = propertiesValues,
            source = source,
            appState = appState,
            fallbackNotificationId = fallbackNotificationId
        )
        // The display decision compares with the deliveredEvent argument, so it still holds when
        // callers pass their own event choices.
        return NotificationDeliveryDecision(
            event = event,
            shouldDisplayNotification = event == deliveredEvent,
            expiresAt = expiresAt
        )
    }

    data class NotificationDeliveryDecision(
        val event: FlashNotificationEvent,
        val shouldDisplayNotification: Boolean,
        val expiresAt: Long? = null
    )

    /**
     * Read any crash report persisted on a previous run and emit it as
     * a `native_crash` event.
     */
    private fun flushPendingCrashReports(context: Context) {
        val reports = FlashCrashHandler.consumePending(context)
        /**
         * Each stored report becomes one native_crash event, tagged with type java_exception.
         */
        for (report in reports) {
            track("native_crash", mapOf(
                "errorClass" to report.errorClass,
                "message" to report.message,
                "stackTrace" to report.stackTrace,
                "threadName" to report.threadName,
                "timestamp" to report.timestamp,
                "type" to "java_exception",
            ))
        }
    }

    /**
     * Attach click tracking to a view. Tracks the [FaTrackTag] stored in the
     * clicked view's tag, if any, then forwards the click to [onClick].
     */
    fun attachViewTracking(view: View, onClick: View.OnClickListener? = null) {
        // When captureViewTags is off, no listener is installed at all, so onClick is not attached
        // either.
        if (!opts.captureViewTags) return
        // The tag is read at click time, so changing it later changes what is tracked. A view
        // without a FaTrackTag still forwards its click.
        view.setOnClickListener { v ->
            val tagConfig = v.tag as? FaTrackTag
            if (tagConfig != null) track(tagConfig.eventName, tagConfig.properties)
            onClick?.onClick(v)
        }
    }

    // ─── Overrides ───────────────────────────────────────────────────────────

    override fun onSessionIdExpired() {
        // Removes the persisted id and expiry so the next launch does not restore an expired
        // session.
        sharedPrefs().edit().remove(sessionIdKey()).remove(sessionTsKey()).apply()
    }

    override fun onSessionId(id: String, estimatedTtlMs: Long?, estimatedExpiresAt: Long?) {
        // super runs first so that session holds the new expiry estimate, which is persisted as
        // the deadline that init checks on the next launch.
        super.onSessionId(id, estimatedTtlMs, estimatedExpiresAt)
        session?.let { sharedPrefs().edit()
            .putString(sessionIdKey(), id)
            .putLong(sessionTsKey(), it.estimatedExpiresAt)
            .apply() }
    }

    override fun clear() {
        super.clear()
        // The persisted session and batch queue are removed. Revenues, SDK config and the build
        // keys remain.
        sharedPrefs().edit()
            .remove(sessionIdKey())
            .remove(sessionTsKey())
            .remove(batchQueueKey())
            .apply()
    }

    // ─── Persistence ─────────────────────────────────────────────────────────

    override fun loadPersistedRevenues(): List<PendingRevenueEntry> {
        val json = sharedPrefs().getString(REVENUE_KEY, null) ?: return emptyList()
        // JSON that cannot be decoded yields an empty list instead of an exception.
        return try {
            jsonCodec.decodeFromString(
                ListSerializer(PendingRevenueSerializable.serializer()), json
            ).map { PendingRevenueEntry(amount = it.amount, properties = it.properties) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    override fun persistRevenues(revenues: List<PendingRevenueEntry>) {
        // Entries are mapped to PendingRevenueSerializable because that is the type the list
        // serializer encodes.
        val serializable = revenues.map { PendingRevenueSerializable(amount = it.amount, properties = it.properties) }
        sharedPrefs().edit().putString(
            REVENUE_KEY, jsonCodec.encodeToString(
                ListSerializer(PendingRevenueSerializable.serializer()), serializable)
        ).apply()
    }

    override fun loadPersistedBatchQueue(): String? = sharedPrefs().getString(batchQueueKey(), null)

    override fun persistBatchQueue(json: String) {
        // An empty queue removes the key instead of storing an empty array.
        if (json == "[]" || json.isEmpty())
            sharedPrefs().edit().remove(batchQueueKey()).apply()
        else
            sharedPrefs().edit().putString(batchQueueKey(), json).apply()
    }

    override fun loadPersistedSdkConfig(): String? = sharedPrefs().getString(sdkConfigKey(), null)

    override fun persistSdkConfig(json: String) {
        if (json.isEmpty())
            sharedPrefs().edit().remove(sdkConfigKey()).apply()
        else
            sharedPrefs().edit().putString(sdkConfigKey(), json).apply()
    }

    // ─── Private Helpers ─────────────────────────────────────────────────────

    private fun setDefaultProperties() {
        val globals = mutableMapOf<String, Any?>(
            "__os" to "Android",
            "__os_version" to Build.VERSION.RELEASE,
            "__brand" to Build.MANUFACTURER,
            "__model" to Build.MODEL,
            "__device" to "mobile",
        )

        // If package info cannot be found, __version and __buildNumber are left unset, but the OS
        // and device fields are still sent.
        try {
            val pm = application.packageManager
            val pi = pm.getPackageInfo(application.packageName, 0)
            globals["__version"] = pi.versionName
            // Stored as a string, e.g. build 42 becomes "42".
            globals["__buildNumber"] = packageBuildNumber(pi).toString()
        } catch (_: PackageManager.NameNotFoundException) {}

        setGlobalProperties(globals)
    }

    /**
     * @return the current build number on a first install, null otherwise.
     */
    private fun checkInstallOrUpdate(): Long? {
        val currentBuild = try {
            packageBuildNumber(application.packageManager.getPackageInfo(application.packageName, 0))
        } catch (_: Exception) {
            return null
        }
        // -1 means no build has been recorded under BUILD_KEY yet.
        val lastBuildRaw = sharedPrefs().getLong(BUILD_KEY, -1)

        // The build is returned without being written, so the caller can report the install first
        // and store BUILD_KEY afterwards.
        if (lastBuildRaw == -1L) {
            // First launch — mark install
            return currentBuild
        } else if (lastBuildRaw < currentBuild) {
            // Only an increase counts as an update: a stored 41 and a current 42 track app_updated
            // with previous_build "41". An equal or lower build tracks nothing and leaves the
            // stored value as it is.
            trackAfterSessionInit("app_updated", mapOf(
                "previous_build" to lastBuildRaw.toString()
            ))
            sharedPrefs().edit().putLong(BUILD_KEY, currentBuild).apply()
        }
        return null
    }

    private fun sharedPrefs(): SharedPreferences =
        application.getSharedPreferences("flash_analytics", Context.MODE_PRIVATE)

    /**
     * Each key includes appId, so clients with different app ids in one preferences file do not
     * overwrite each other's state.
     */
    private fun sessionIdKey(): String = "session_id.${opts.appId}"
    private fun sessionTsKey(): String = "session_id_ts.${opts.appId}"
    private fun batchQueueKey(): String = "batch_queue.${opts.appId}"
    private fun sdkConfigKey(): String = "sdk_config.${opts.appId}"

    // getLongVersionCode is looked up reflectively; older platforms fall back to versionCode.
    @Suppress("DEPRECATION")
    private fun packageBuildNumber(info: PackageInfo): Long =
        try {
            val method = info.javaClass.getMethod("getLongVersionCode")
            (method.invoke(info) as Number).toLong()
        } catch (_: Exception) {
            // Any failure of the reflective call, not only a missing method, lands here.
            info.versionCode.toLong()
        }

    private suspend fun resolveInstallAttribution(
        uri: Uri?,
        installBuildNumber: Long? = null,
    ) {
        // Attribution is tied to a build. It counts as new until INSTALL_ATTRIBUTION_BUILD_KEY
        // holds the current build number, so an app update also triggers a fresh resolution.
        val isNewInstallAttributionOpen = isFirstInstallAttributionOpen()
        // With no new build and no deep link there is nothing to resolve. A pending install is
        // still reported here, as plain app_installed.
        if (!isNewInstallAttributionOpen && uri == null) {
            if (installBuildNumber != null && installEventFired.compareAndSet(false, true)) {
                trackAfterSessionInit("app_installed")
                sharedPrefs().edit().putLong(BUILD_KEY, installBuildNumber).apply()
            }
            return
        }

        // A blank device id is sent as null.
        val anonymousId = fetchDeviceId().takeIf { it.isNotBlank() }
        // The install referrer is fetched only on a new attribution open. The click id and smart
        // page token come from the URI's fa_click_id and fa_smart_page_token query parameters.
        val response = api.fetchWithRetry(
            "/deep-links/resolve-install-context",
            ResolveInstallContextRequest(
                platform = "android",
                deviceId = anonymousId,
                profileId = profileId,
                sessionId = sessionId,
                clickId = uri?.getQueryParameter("fa_click_id"),
                smartPageToken = uri?.getQueryParameter("fa_smart_page_token"),
                installReferrer = if (isNewInstallAttributionOpen) fetchInstallReferrer() else null,
                deepLinkUrl = uri?.toString(),
                firstOpenedAt = iso8601Timestamp(System.currentTimeMillis()),
                isFirstAppOpen = isNewInstallAttributionOpen,
                appVersion = opts.appVersion,
                buildNumber = (installBuildNumber ?: currentBuildNumber()).toString(),
                timezone = TimeZone.getDefault().id,
                locale = Locale.getDefault().toLanguageTag(),
            ),
            ResolveInstallContextRequest.serializer(),
            ResolveInstallContextResponse.serializer(),
            "POST",
            0,
        )

        // This runs whatever the response: a null response gives app_installed, and only a
        // resultType of reinstall gives app_reinstalled.
        if (installBuildNumber != null && installEventFired.compareAndSet(false, true)) {
            val isReinstall = response?.attribution?.resultType == "reinstall"
            val eventName = if (isReinstall) "app_reinstalled" else "app_installed"
            trackAfterSessionInit(eventName)
            sharedPrefs().edit().putLong(BUILD_KEY, installBuildNumber).apply()
        }

        // The build is marked as processed whatever the response, so it is not resolved as a first
        // open again.
        if (isNewInstallAttributionOpen) {
            markInstallAttributionProcessed()
        }
    }

    private fun isFirstInstallAttributionOpen(): Boolean =
        sharedPrefs().getLong(INSTALL_ATTRIBUTION_BUILD_KEY, -1) != currentBuildNumber()

    private fun markInstallAttributionProcessed() {
        sharedPrefs()
            .edit()
            .putLong(INSTALL_ATTRIBUTION_BUILD_KEY, currentBuildNumber())
            .apply()
    }

    private fun currentBuildNumber(): Long =
        try {
            val info = application.packageManager.getPackageInfo(application.packageName, 0)
            packageBuildNumber(info)
        } catch (_: Exception) {
            // Returns 0 when package info cannot be read, so the attribution key is then compared
            // against 0.
            0L
        }

    private fun iso8601Timestamp(timestampMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestampMs))

    // The Install Referrer library is an optional dependency, so it is accessed via reflection.
    private suspend fun fetchInstallReferrer(): String? = suspendCancellableCoroutine { continuation ->
        runCatching {
            // A missing class, method or field makes runCatching fail. onFailure then resumes with
            // null, and the request goes ahead without a referrer.
            val clientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient")
            val listenerClass = Class.forName("com.android.installreferrer.api.InstallReferrerStateListener")
            val responseClass =
                Class.forName("com.android.installreferrer.api.InstallReferrerClient\$InstallReferrerResponse")
            // The OK response code is read from the library's response class, not written as a
            // literal.
            val okResponseCode = responseClass.getField("OK").getInt(null)
            val builder = clientClass.getMethod("newBuilder", Context::class.java).invoke(null, application)
            val client = builder.javaClass.getMethod("build").invoke(builder)

            // A dynamic proxy implements the listener interface, whose type is only available at
            // run time.
            val listener = Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass),
                InvocationHandler { _, method, args ->
                    when (method.name) {
                        "onInstallReferrerSetupFinished" -> {
                            // The setup callback's first argument is the response code. Any code
                            // other than OK gives a null referrer.
                            val responseCode = args?.firstOrNull() as? Int
                            val referrer = if (responseCode == okResponseCode) {
                                runCatching {
                                    val details = clientClass.getMethod("getInstallReferrer").invoke(client)
                                    details.javaClass.getMethod("getInstallReferrer").invoke(details) as? String
                                }.getOrNull()
                            } else {
                                null
                            }
                            // Both callbacks close the connection before resuming. The isActive
                            // checks stop a late or second callback from resuming a continuation
                            // that has already finished.
                            endInstallReferrerConnectionIfAvailable(clientClass, client)
                            if (continuation.isActive) continuation.resume(referrer)
                            null
                        }
                        "onInstallReferrerServiceDisconnected" -> {
                            endInstallReferrerConnectionIfAvailable(clientClass, client)
                            if (continuation.isActive) continuation.resume(null)
                            null
                        }
                        else -> null
                    }
                }
            )

            // Cancelling the waiting coroutine also ends the connection.
            continuation.invokeOnCancellation {
                endInstallReferrerConnectionIfAvailable(clientClass, client)
            }

            val startConnection = clientClass.getMethod("startConnection", listenerClass)
            // After this call the coroutine stays suspended until a listener callback resumes it
            // or it is cancelled.
            startConnection.invoke(client, listener)
        }.onFailure {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    private fun endInstallReferrerConnectionIfAvailable(
        clientClass: Class<*>,
        client: Any,
    ) {
        // Errors from endConnection are discarded.
        runCatching { clientClass.getMethod("endConnection").invoke(client) }
    }

    companion object {
        /**
         * Holds the build whose install attribution has been processed. It is compared with the
         * current build to detect a new install or an update.
         */
        private const val INSTALL_ATTRIBUTION_BUILD_KEY = "install_attribution_processed_build"
        private const val REVENUE_KEY = "pending_revenues"
        /**
         * The last build reported as installed or updated; reads return -1 while it is absent.
         */
        private const val BUILD_KEY = "last_build_number"

        @Volatile
        private var instance: PritaTixAndroid? = null

        /**
         * Initialize the SDK singleton. Call once in Application.onCreate().
         */
        fun init(application: Application, options: PritaTixOptions): PritaTixAndroid =
            instance ?: synchronized(this) {
                instance ?: PritaTixAndroid(application, options).also { instance = it }
            }

        /**
         * Retrieve the initialized instance. Throws if [init] was not called first.
         */
        fun getInstance(): PritaTixAndroid = instance
            ?: error("PritaTixAndroid not initialized. Call PritaTixAndroid.init() in Application.onCreate().")
    }
}

internal fun Bundle.toMap(): Map<String, Any?> {
    // Copies every key with its value, typed as Any?.
    return keySet().associateWith { key -> get(key) }
}

/**
 * Tags this view with [eventName] and [properties] and attaches view tracking;
 * [onClick], if given, is passed along as the click listener.
 */
fun View.faTrack(
    analytics: PritaTixAndroid,
    eventName: String,
    properties: Map<String, Any> = emptyMap(),
    onClick: ((View) -> Unit)? = null
) {
    // Replaces any existing tag on the view. The tag is set even when captureViewTags is off and
    // no listener gets attached.
    tag = FaTrackTag(eventName, properties)
    analytics.attachViewTracking(this, onClick?.let { callback ->
        View.OnClickListener { callback(it) }
    })
}
