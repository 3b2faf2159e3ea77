/*
 * Analytics and experiment client that keeps one shared instance and posts tracks, identifies,
 * counter changes, revenue, page views and notification events to the configured endpoint. Each
 * outgoing payload goes through local and remote collection rules, the shouldTrack hook and the
 * deferUntilIdentify gate, and is then dispatched alone or stamped into a batch queue flushed by
 * size or timer. Session ids returned by the server carry an expiry that drives a heartbeat timer,
 * the purge of session-scoped experiment assignments and the onSessionUpdated callback. Mutable
 * collections are guarded by stateLock. Protected open hooks let subclasses persist pending
 * revenues, the batch queue and the SDK config snapshot.
 */
package app.pritatix.sdk

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Overlay merge: each non-null field of other replaces this one's, otherwise this one's value is
 * kept. userProperties are unioned, with other's values winning on duplicate keys. For example,
 * platform "android" merged with a null platform stays "android".
 */
internal fun RemoteConfigContext.merge(other: RemoteConfigContext): RemoteConfigContext = RemoteConfigContext(
  platform = other.platform ?: platform,
  appVersion = other.appVersion ?: appVersion,
  buildNumber = other.buildNumber ?: buildNumber,
  language = other.language ?: language,
  country = other.country ?: country,
  profileId = other.profileId ?: profileId,
  sessionId = other.sessionId ?: sessionId,
  randomSeed = other.randomSeed ?: randomSeed,
  userProperties = (userProperties.orEmpty() + other.userProperties.orEmpty()),
)

/**
 * profileId and sessionId alone do not count as profile data. identify uses this check to choose
 * between sending an identify payload and only flushing the deferred event queue.
 */
fun IdentifyPayload.hasProfileData(): Boolean =
  firstName != null || lastName != null || email != null || avatar != null || !properties.isNullOrEmpty()

/**
 * EVENT has no auto-assign counterpart. Assignments in that mode are therefore never matched by
 * the PROFILE or SESSION purges of captured assignments.
 */
internal fun AssignmentMode.toAutoMode(): AutoExperimentAssignmentMode? = when (this) {
  AssignmentMode.PROFILE -> AutoExperimentAssignmentMode.PROFILE
  AssignmentMode.SESSION -> AutoExperimentAssignmentMode.SESSION
  AssignmentMode.EVENT -> null
}

/**
 * Declared open so subclasses can override track, fetchDeviceId, clear, the session hooks and the
 * storage hooks. init keeps the single shared instance, but the constructor itself stays public
 * for subclasses.
 */
open class PritaTix(
    val opts: PritaTixOptions
) {
    companion object {
        /**
         * 30 minutes (1,800,000 / 60,000). It is used when no valid local or server session
         * timeout applies.
         */
        const val DEFAULT_SESSION_TIMEOUT_MS = 1_800_000L
        /**
         * After a failed sdk-config fetch, the next expiry-driven refresh is allowed 30 seconds
         * later.
         */
        private const val SDK_CONFIG_RETRY_MS = 30_000L
        /**
         * Upper bound both for the clamped batchSize and for the number of items posted in one
         * /track/batch request.
         */
        private const val MAX_BATCH_ITEMS = 100
        /**
         * Session timeouts from options are clamped to 1 minute through 1440 minutes (one day).
         */
        private const val MIN_SESSION_TIMEOUT_MIN = 1
        private const val MAX_SESSION_TIMEOUT_MIN = 1440

        /**
         * Volatile so the unsynchronized first read in init and getInstance sees an instance
         * published by another thread.
         */
        @Volatile
        private var instance: PritaTix? = null

        /**
         * Initialize the SDK. Must be called before [getInstance].
         * Subsequent calls return the existing instance.
         */
        fun init(options: PritaTixOptions): PritaTix {
            // Double-checked locking: only the first call constructs. Options passed to any later
            // call are ignored and the existing instance is returned.
            return instance ?: synchronized(this) {
                instance ?: PritaTix(options).also { instance = it }
            }
        }

        /**
         * Get the SDK singleton instance.
         * @throws IllegalStateException if [init] has not been called
         */
        fun getInstance(): PritaTix {
            return instance ?: throw IllegalStateException(
                "PritaTix not initialized. Call PritaTix.init(options) first."
            )
        }

        /**
         * Only clamps, so any non-null input gives a non-null result: 0 becomes 1 and 2000 becomes
         * 1440. null means "not configured". For example, a configured 45 gives a sessionTimeoutMs
         * of 45 × 60,000 = 2,700,000.
         */
        private fun normalizeSessionTimeoutInMin(value: Int?): Int? =
            value?.coerceIn(MIN_SESSION_TIMEOUT_MIN, MAX_SESSION_TIMEOUT_MIN)
    }

    /**
     * Set only by identify and cleared by clear. The deferUntilIdentify gate in send reads it
     * under stateLock to decide whether to queue.
     */
    @Volatile
    var profileId: String? = null
        private set
    @Volatile
    private var profileProperties: Map<String, Any?>? = null
    @Volatile
    private var sessionProperties: Map<String, Any?>? = null
    @Volatile
    private var currentSessionId: String? = null
    @Volatile
    private var sessionIdExpiresAt: Long = 0L
    @Volatile
    private var globalProperties: Map<String, Any?> = emptyMap()
    /**
     * Keyed by experimentId, so at most one assignment per experiment is held. Every read and
     * write goes through stateLock.
     */
    private val capturedAssignments = LinkedHashMap<String, ExperimentAssignmentResponse>()
    @Volatile
    private var lastAutoSessionKey: String? = null
    /**
     * Guards the queues, captured assignments, global properties, pending revenues, job references
     * and heartbeat fields.
     */
    private val stateLock = Any()
    /**
     * Payloads held back while deferUntilIdentify is on and no profileId is set. Drained by
     * flushQueuedEvents.
     */
    private val eventQueue = ArrayDeque<TrackHandlerPayload>()
    /**
     * Stamped items awaiting /track/batch. Failed items are pushed back to the front so order is
     * kept.
     */
    private val batchQueue = ArrayDeque<BatchQueueItem>()
    /**
     * Pending timeout flush. Reset to null once the queue is drained so scheduleBatchFlush can
     * start a new timer.
     */
    private var batchFlushJob: Job? = null
    // Ignores unknown keys so unknown fields don't break parsing.
    private val batchJson = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }
    /**
     * Staged revenue entries. Every change hands a full copy to persistRevenues.
     */
    private val pendingRevenues = mutableListOf<PendingRevenueEntry>()
    /**
     * These three URLs are only passed to shouldCaptureRequest. The requests themselves go through
     * api with relative paths.
     */
    private val trackRequestUrl = URL("${opts.endpoint.trimEnd('/')}/track")
    private val assignExperimentRequestUrl = URL("${opts.endpoint.trimEnd('/')}/experiments/assign")
    private val autoAssignExperimentsRequestUrl = URL("${opts.endpoint.trimEnd('/')}/experiments/auto-assign")
    /**
     * Flipped once so sdk_initialized is sent at most once per instance, even across concurrent
     * calls.
     */
    private val sessionInitTracked = AtomicBoolean(false)
    @Volatile
    private var sessionInitJob: Job? = null
    /**
     * Tail of the after-session-init chain. Each new block joins it before running.
     */
    private var afterSessionInitJob: Job? = null
    @Volatile
    private var deferUntilIdentifyEnabled: Boolean = opts.deferUntilIdentify
    @Volatile
    private var sdkCollectionConfig: SdkCollectionConfig? = null
    @Volatile
    private var sdkConfigSettled: Boolean = false
    @Volatile
    private var sdkConfigExpiresAtMs: Long = 0
    // Configured timeout in minutes, or the default when it is missing or invalid
    @Volatile
    private var sessionTimeoutMs: Long =
        normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin)?.let { it * 60_000L } ?: DEFAULT_SESSION_TIMEOUT_MS
    @Volatile
    private var sdkConfigJob: Job? = null
    @Volatile
    private var sessionHeartbeatActive: Boolean = false
    @Volatile
    private var sessionHeartbeatJob: Job? = null
    /**
     * Bumped by every schedule and stop. A delayed heartbeat that wakes with a stale generation
     * exits without sending.
     */
    private var sessionHeartbeatGeneration: Long = 0

    /**
     * Coroutine scope for async SDK work. The SupervisorJob keeps one failing flush coroutine
     * from cancelling the scope and every later launch.
     */
    protected val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Internal API client. */
    internal val api = run {
        // Client id, SDK name and SDK version are always sent. The secret and User-Agent headers
        // are added only when configured.
        val headers = mutableMapOf(
            "flash-analytics-client-id" to opts.appId,
            "flash-analytics-sdk-name" to opts.platform,
            "flash-analytics-sdk-version" to opts.version
        )
        opts.secretKey?.let { headers["flash-analytics-client-secret"] = it }
        opts.userAgent?.let { headers["User-Agent"] = it }
        // Trimmed like the URLs above, so "base/" still sends to "base/track".
        Api(opts.endpoint.trimEnd('/'), headers, opts.maxRetries, opts.initialRetryDelayMs)
    }

    init {
        // For the "android" platform nothing is fetched at construction. Later fetches come from
        // refreshSdkConfig or from expiry once a snapshot sets sdkConfigSettled.
        if (opts.collectionConfig && opts.platform != "android") {
            startSdkConfigRefresh()
        }
    }

    /**
     * Last path sent as a page view. Shared by pageView(path), trackScreen and
     * pageViewAfterSessionInit to drop consecutive repeats.
     */
    private var lastPagePath: String = ""

    /**
     * New values win on duplicate keys, and no key is ever removed. The map is replaced rather
     * than mutated, so snapshots already handed out do not change.
     */
    fun setGlobalProperties(properties: Map<String, Any?>) {
        synchronized(stateLock) {
            globalProperties = globalProperties + properties
        }
    }

    /** Get all variants captured from experiment assignments. */
    fun getCapturedVariants(): List<ExperimentAssignmentResponse> = synchronized(stateLock) {
        // Returns a new list sorted by experimentId, so the order does not depend on insertion
        // order.
        capturedAssignments.values.sortedBy { it.experimentId }
    }

    /** Get all captured experiment assignments. */
    fun getAllExperiments(): List<ExperimentAssignmentResponse> = synchronized(stateLock) {
        // Same content and ordering as getCapturedVariants.
        capturedAssignments.values.sortedBy { it.experimentId }
    }

    /**
     * The change callback fires only when the sorted "experimentId:variantId" list differs. For
     * example, re-storing exp1 with the same variant A fires nothing, while switching exp1 from A
     * to B fires once.
     */
    private fun upsertAssignment(assignment: ExperimentAssignmentResponse) {
        val previousSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
        synchronized(stateLock) {
            capturedAssignments[assignment.experimentId] = assignment
        }
        val nextSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
        if (previousSignature != nextSignature) {
            opts.captureVariants?.onAssignmentsChanged?.invoke(getCapturedVariants())
        }
    }

    /** Get a specific experiment assignment by experiment id. */
    suspend fun getExperimentById(experimentId: String): ExperimentAssignmentResponse? {
        // On a cache hit the function returns from inside the synchronized block without a network
        // call.
        synchronized(stateLock) {
            capturedAssignments[experimentId]?.let { return it }
        }
        // A null result is not cached, so a later call for the same experiment asks the server
        // again.
        val assignment = assignExperiment(experimentId)
        assignment?.let { upsertAssignment(it) }
        return assignment
    }

    /** Get a specific experiment assignment by experiment id asynchronously. */
    fun getExperimentByIdAsync(
        experimentId: String,
        callbackDispatcher: CoroutineDispatcher = Dispatchers.Default,
        onResult: (ExperimentAssignmentResponse?) -> Unit
    ) {
        // Runs on the IO scope. Only the callback is moved to callbackDispatcher.
        scope.launch {
            val result = getExperimentById(experimentId)
            withContext(callbackDispatcher) { onResult(result) }
        }
    }

    /** Refresh all captured variants. No-op if captureVariants is not enabled. */
    protected fun refreshCapturedVariants() {
        // Replaces every captured assignment with the auto-assign result for default options. An
        // empty result from a disabled SDK, a filtered request or no assignments clears all
        // captured variants.
        scope.launch {
            val config = opts.captureVariants ?: return@launch
            val assignments = autoAssignExperiments()

            val previousSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            synchronized(stateLock) {
                capturedAssignments.clear()
                for (assignment in assignments) {
                    capturedAssignments[assignment.experimentId] = assignment
                }
            }
            val nextSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            if (previousSignature != nextSignature) {
                config.onAssignmentsChanged?.invoke(getCapturedVariants())
            }
        }
    }


    /**
     * timestamp is the ISO-8601 time at which the item was queued, sent as __timestamp. It is also
     * kept when the queue is persisted and restored.
     */
    private data class BatchQueueItem(
        val payload: TrackHandlerPayload,
        val timestamp: String
    )

    /**
     * Only PROFILE-mode assignments are replaced. Captured SESSION and EVENT assignments stay as
     * they are.
     */
    private fun refreshProfileAssignments() {
        scope.launch {
            if (opts.captureVariants == null) return@launch
            val assignments = autoAssignExperiments(
                AutoExperimentAssignmentOptions(modes = setOf(AutoExperimentAssignmentMode.PROFILE)),
            )
            val before = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            synchronized(stateLock) {
                capturedAssignments.entries.removeAll { entry ->
                    entry.value.assignmentMode.toAutoMode() == AutoExperimentAssignmentMode.PROFILE
                }
                assignments.forEach { assignment ->
                    capturedAssignments[assignment.experimentId] = assignment
                }
            }
            val after = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            if (before != after) {
                opts.captureVariants?.onAssignmentsChanged?.invoke(getCapturedVariants())
            }
        }
    }

    /**
     * Runs synchronously from the session getter when the session expires. Only SESSION-mode
     * assignments are dropped.
     */
    private fun removeSessionAssignments() {
        val before = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
        synchronized(stateLock) {
            capturedAssignments.entries.removeAll { entry ->
                entry.value.assignmentMode.toAutoMode() == AutoExperimentAssignmentMode.SESSION
            }
        }
        val after = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
        if (before != after) {
            opts.captureVariants?.onAssignmentsChanged?.invoke(getCapturedVariants())
        }
    }

    /**
     * The caller's properties win over global properties on duplicate keys.
     */
    open fun track(name: String, properties: Map<String, Any?> = emptyMap()) {
        log("track", name, properties)
        // A profileId property overrides the identified profile for this one event and also stays
        // in the properties. For example, {"profileId":"p2"} while identified as "p1" sends the
        // event for "p2".
        val activeProfileId = (properties["profileId"] as? String) ?: profileId
        val payload = TrackHandlerPayload.Track(
            TrackPayload(
                name = name,
                properties = globalPropertiesSnapshot() + properties,
                profileId = activeProfileId,
            ),
        )
        send(payload)
        // Each user event restarts the heartbeat countdown, so heartbeats go out only after a full
        // interval with no other tracking.
        if (name != "sdk_heartbeat") {
            scheduleSessionHeartbeat()
        }
    }

    /**
     * Returns the dispatch job so callers can await it. Returns null when the feature is disabled,
     * the payload is filtered, sdk_initialized was already tracked, or the event was deferred.
     */
    protected fun trackSessionInitialized(): Job? {
        if (!opts.captureSessionOnInit || !opts.enabled) return null
        val currentProfileId = profileId
        val basePayload = TrackHandlerPayload.Track(
            TrackPayload(
                name = "sdk_initialized",
                properties = globalPropertiesSnapshot() + mapOf("__timestamp" to nowIso8601()),
                profileId = currentProfileId,
            ),
        )
        // Rules and shouldTrack are checked here because the immediate branch dispatches directly,
        // bypassing send and the batch queue.
        val payload = applyCollectionRules(basePayload) ?: return null
        if (opts.shouldTrack?.invoke(payload) == false) return null

        var defer = false
        val job = synchronized(stateLock) {
            // An already running session init job is handed back as is
            sessionInitJob?.let { return it }
            // Only the first caller passes. Later callers with no running job get null.
            if (!sessionInitTracked.compareAndSet(false, true)) return@synchronized null

            // Deferred when no profile is known. defer is acted on after the lock is released
            // because send takes stateLock itself.
            if (deferUntilIdentifyEnabled && profileId == null) {
                defer = true
                null
            } else {
                scope.launch {
                    dispatchPayload(payload)
                }.also { sessionInitJob = it }
            }
        }
        if (defer) {
            send(payload)
            return null
        }
        if (job == null) return null
        // Clears the reference when done, but only if no newer job has replaced it.
        job.invokeOnCompletion {
            synchronized(stateLock) {
                if (sessionInitJob === job) sessionInitJob = null
            }
        }
        return job
    }

    /**
     * With session-init capture on, the event waits until the sdk_initialized dispatch has
     * finished.
     */
    internal fun trackAfterSessionInit(name: String, properties: Map<String, Any?> = emptyMap()) {
        if (opts.captureSessionOnInit && opts.enabled) {
            enqueueAfterSessionInit { track(name, properties) }
            return
        }
        track(name, properties)
    }

    internal fun pageViewAfterSessionInit(path: String, properties: Map<String, Any?> = emptyMap()) {
        // A repeat is dropped before queueing, and lastPagePath is updated at once even though the
        // track itself runs later.
        if (path == lastPagePath) return
        lastPagePath = path
        log("pageView", path)
        val merged = properties + mapOf("__path" to path)
        if (opts.captureSessionOnInit && opts.enabled) {
            enqueueAfterSessionInit { track("page_view", merged) }
            return
        }
        track("page_view", merged)
    }

    // Chains blocks so each one runs after the previously queued one has finished
    private fun enqueueAfterSessionInit(block: suspend () -> Unit) {
        // Joining the previous block keeps FIFO order. sessionInitJob is read only when the
        // coroutine runs, so an init started after enqueueing is also awaited.
        val job = synchronized(stateLock) {
            val previous = afterSessionInitJob
            scope.launch {
                previous?.join()
                sessionInitJob?.join()
                block()
            }.also { afterSessionInitJob = it }
        }
        // Clears the tail only if no newer block has been chained since, so the next block still
        // joins the latest one.
        job.invokeOnCompletion {
            synchronized(stateLock) {
                if (afterSessionInitJob === job) afterSessionInitJob = null
            }
        }
    }

    // Polls for a session id up to 50 times, 100 ms apart
    internal suspend fun waitForSessionIdAfterInit() {
        // Gives up silently after about 5 seconds (50 × 100 ms). Each read of sessionId can itself
        // expire the session.
        repeat(50) {
            if (sessionId != null) return
            delay(100)
        }
    }

    /**
     * Track a caught throwable as an event, with its class, message and stack trace.
     */
    fun trackError(
        throwable: Throwable,
        eventName: String = "caught_error",
        properties: Map<String, Any?> = emptyMap()
    ) {
        // errorClass is the fully qualified class name, and a null message becomes "". Caller
        // properties override these three keys.
        val errorProperties = mapOf(
            "errorClass" to throwable.javaClass.name,
            "message" to (throwable.message ?: ""),
            "stackTrace" to throwable.stackTraceToString()
        )
        track(eventName, errorProperties + properties)
    }

    /**
     * Fire a track event and send it synchronously on the calling thread.
     */
    internal fun trackBlocking(name: String, properties: Map<String, Any?> = emptyMap()) {
        // Unlike track, this does not restart the heartbeat and never batches. The calling thread
        // blocks until the request and its retries finish.
        log("track", name, properties)
        val resolvedProfileId = properties["profileId"] as? String ?: profileId
        val mergedProperties = globalPropertiesSnapshot() + properties
        val payload = TrackHandlerPayload.Track(
            TrackPayload(
                name = name,
                properties = mergedProperties,
                profileId = resolvedProfileId
            )
        )

        sendBlocking(payload)
    }

    /**
     * Identify the current user and attach profile properties for future events.
     */
    fun identify(payload: IdentifyPayload) {
        log("identify", payload)
        // profileId and profileProperties are updated even when the SDK is disabled.
        profileId = payload.profileId
        profileProperties = globalPropertiesSnapshot() + (payload.properties ?: emptyMap())
        if (!opts.enabled) {
            return
        }
        // Fills in the current session id when the caller gave none. Reading it may expire the
        // session.
        val identified = payload.copy(
            sessionId = payload.sessionId ?: sessionId,
        )

        // An identify payload is built only when there is profile data. Its properties get global
        // properties merged underneath.
        val withProperties = identified.takeIf(IdentifyPayload::hasProfileData)?.let {
            TrackHandlerPayload.Identify(
                it.copy(
                    properties = globalPropertiesSnapshot() + (it.properties ?: emptyMap())
                )
            )
        }

        // Without profile data, only the deferred events are released. Otherwise the pending batch
        // is posted first, then the identify, then the deferred events. The identify bypasses
        // send, so only shouldCaptureRequest can filter it.
        if (withProperties == null) {
            flush()
        } else {
            scope.launch {
                if (opts.batchEnable) {
                    flushBatchInternal()
                }
                dispatchPayload(withProperties)
                flushQueuedEvents()
            }
        }
        // Reassigns PROFILE-mode experiments for the new profile. This does nothing when
        // captureVariants is not configured.
        refreshProfileAssignments()
    }

    /**
     * Increment a numeric user counter attached to the current profile.
     */
    fun increment(payload: IncrementPayload) {
        log("increment", payload)
        // Counter payloads go through send like tracks, and collection rules let non-Track
        // payloads through unchanged.
        send(TrackHandlerPayload.Increment(payload))
    }

    /**
     * Decrement a numeric user counter attached to the current profile.
     */
    fun decrement(payload: DecrementPayload) {
        log("decrement", payload)
        send(TrackHandlerPayload.Decrement(payload))
    }

    /**
     * Record revenue from a completed purchase or payment.
     */
    fun revenue(amount: Number, properties: Map<String, Any?> = emptyMap()) {
        // The deviceId key is renamed to __deviceId, and a non-String deviceId is dropped.
        // __revenue always overrides any caller value. For example, {deviceId:"d1", sku:"x"} with
        // 9.99 becomes {sku:"x", __deviceId:"d1", __revenue:9.99}.
        val revenueProps = properties.filterKeys { it != "deviceId" }.toMutableMap()
        (properties["deviceId"] as? String)?.let {
            revenueProps["__deviceId"] = it
        }
        revenueProps["__revenue"] = amount
        track("revenue", revenueProps)
    }

    /**
     * Track a page view without a path.
     */
    fun pageView(properties: Map<String, Any?> = emptyMap()) {
        // No dedupe here, and lastPagePath is left untouched.
        log("pageView", "(no path)")
        track("page_view", properties)
    }

    fun pageView(path: String, properties: Map<String, Any?> = emptyMap()) {
        // Only consecutive repeats are dropped: "/a", "/a", "/b", "/a" sends three page views.
        if (path == lastPagePath) return
        lastPagePath = path
        log("pageView", path)
        track(
            "page_view",
            properties + mapOf("__path" to path)
        )
    }

    fun trackScreen(name: String, properties: Map<String, Any?> = emptyMap()) {
        // The screen name becomes the page path, so the same consecutive dedupe applies.
        pageView(name, properties)
    }

    fun trackNotificationEvent(
        event: FlashNotificationEvent,
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        // Later puts win. Payload properties come first, then the named fields, then the caller's
        // properties. For example, a payload property source="fcm" with the source argument "tray"
        // sends "tray".
        val mergedProperties = buildMap<String, Any?> {
            putAll(payload.properties)
            put("notificationId", payload.notificationId)
            payload.messageId?.let { put("messageId", it) }
            payload.campaignId?.let { put("campaignId", it) }
            payload.provider?.let { put("provider", it) }
            payload.actionId?.let { put("actionId", it) }
            payload.actionLabel?.let { put("actionLabel", it) }
            source?.let { put("source", it) }
            appState?.let { put("appState", it) }
            coldStart?.let { put("coldStart", it) }
            putAll(properties)
        }
        track(event.eventName, mergedProperties)
    }

    /**
     * This wrapper and the four below differ only in the FlashNotificationEvent they pass on.
     */
    fun trackNotificationDelivered(
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        trackNotificationEvent(
            event = FlashNotificationEvent.DELIVERED,
            payload = payload,
            source = source,
            appState = appState,
            coldStart = coldStart,
            properties = properties
        )
    }

    fun trackNotificationOpened(
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        trackNotificationEvent(
            event = FlashNotificationEvent.OPENED,
            payload = payload,
            source = source,
            appState = appState,
            coldStart = coldStart,
            properties = properties
        )
    }

    fun trackNotificationDismissed(
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        trackNotificationEvent(
            event = FlashNotificationEvent.DISMISSED,
            payload = payload,
            source = source,
            appState = appState,
            coldStart = coldStart,
            properties = properties
        )
    }

    fun trackNotificationActionClicked(
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        trackNotificationEvent(
            event = FlashNotificationEvent.ACTION_CLICKED,
            payload = payload,
            source = source,
            appState = appState,
            coldStart = coldStart,
            properties = properties
        )
    }

    fun trackNotificationExpired(
        payload: FlashNotificationPayload,
        source: String? = null,
        appState: String? = null,
        coldStart: Boolean? = null,
        properties: Map<String, Any?> = emptyMap()
    ) {
        trackNotificationEvent(
            event = FlashNotificationEvent.EXPIRED,
            payload = payload,
            source = source,
            appState = appState,
            coldStart = coldStart,
            properties = properties
        )
    }

    /**
     * Stage revenue locally until the purchase is finalized later in your flow.
     */
    fun pendingRevenue(amount: Number, properties: Map<String, Any?> = emptyMap()) {
        log("pendingRevenue", amount)
        // The amount is stored as a Double. The copy is persisted outside the lock.
        val remaining = synchronized(stateLock) {
            pendingRevenues.add(PendingRevenueEntry(amount.toDouble(), properties))
            pendingRevenues.toList()
        }
        persistRevenues(remaining)
    }

    /**
     * Flush any queued pending revenue entries as revenue events.
     */
    fun flushRevenue() {
        // The list is snapshotted and emptied under the lock, and the empty list is persisted
        // before any event is sent. Each entry becomes its own revenue event.
        val pending = synchronized(stateLock) {
            log("flushRevenue", "${pendingRevenues.size} entries")
            val snapshot = pendingRevenues.toList()
            pendingRevenues.clear()
            snapshot
        }
        persistRevenues(emptyList())
        pending.forEach { revenue(it.amount, it.properties) }
    }

    /**
     * Clear all locally queued pending revenue entries.
     */
    fun clearRevenue() {
        // Clears both the in-memory list and the persisted copy without sending anything.
        log("clearRevenue")
        synchronized(stateLock) {
            pendingRevenues.clear()
        }
        persistRevenues(emptyList())
    }

    /**
     * Fetch one experiment assignment from the backend.
     *
     * Returns null when the SDK is disabled or when the request is rejected by
     * `shouldCaptureRequest`.
     */
    suspend fun assignExperiment(
        experimentId: String,
        options: ExperimentAssignmentOptions = ExperimentAssignmentOptions(),
    ): ExperimentAssignmentResponse? {
        if (!opts.enabled) return null

        // A blank userId counts as missing and falls back to the identified profile.
        val resolvedUserId = options.userId?.takeIf { it.isNotBlank() } ?: profileId
        // Device id comes from options, then from the __deviceId global property. It is null when
        // both are blank.
        val resolvedDeviceId =
            options.deviceId?.takeIf { it.isNotBlank() }
                ?: fetchDeviceId().takeIf { it.isNotBlank() }

        // With internal properties on, options properties win over global ones. With it off, only
        // options properties are sent, and they may be null.
        val props =
            if (options.includeInternalProperties) {
                globalPropertiesSnapshot() + (options.properties ?: emptyMap())
            } else {
                options.properties
            }

        // profile falls back to the stored identify properties. sessionProperties come only from
        // options, whereas autoAssignExperiments uses the stored ones.
        val body =
            ExperimentAssignmentRequest(
                experimentId = experimentId,
                userId = resolvedUserId,
                deviceId = resolvedDeviceId,
                eventName = options.eventName,
                profile = options.profile ?: profileProperties,
                sessionProperties = options.sessionProperties,
                properties = props,
            )

        log("assignExperiment", body)

        // Mirror of the request as a Track payload, built only for shouldCaptureRequest to
        // inspect. profile here holds only the options value, without the stored fallback.
        val requestProps = buildMap<String, Any?> {
            put("experimentId", experimentId)
            resolvedDeviceId?.let { put("deviceId", it) }
            options.eventName?.let { put("eventName", it) }
            options.profile?.let { put("profile", it) }
            options.sessionProperties?.let { put("sessionProperties", it) }
            props?.let { put("properties", it) }
        }
        val payload = TrackPayload(
            name = "__experiment_assign",
            properties = requestProps,
            profileId = resolvedUserId,
        )
        val requestPayload = TrackHandlerPayload.Track(payload)
        val shouldCapture = opts.shouldCaptureRequest
        // A rejection returns null without any network call.
        if (shouldCapture != null && !shouldCapture(assignExperimentRequestUrl, requestPayload)) {
            log("request filtered by shouldCaptureRequest", assignExperimentRequestUrl, "__experiment_assign")
            return null
        }

        return api.fetchWithRetry(
            "/experiments/assign",
            body,
            ExperimentAssignmentRequest.serializer(),
            ExperimentAssignmentResponse.serializer(),
            "POST",
            0,
        )
    }

    /**
     * Auto-assign experiments for the current session.
     * Returns an empty list when the SDK is disabled, when the request is rejected by
     * `shouldCaptureRequest`, or when the response carries no assignments.
     */
    suspend fun autoAssignExperiments(
        options: AutoExperimentAssignmentOptions = AutoExperimentAssignmentOptions(),
    ): List<ExperimentAssignmentResponse> {
        // Disabled SDK: no request, empty list.
        if (!opts.enabled) return emptyList()

        val modes = options.modes
        // Uses the identified profile only. Unlike assignExperiment, there is no per-call user
        // override.
        val resolvedUserId = profileId
        val resolvedDeviceId = fetchDeviceId().takeIf { it.isNotBlank() }

        // Global properties are sent only when includeInternalProperties is set. There are no
        // per-call properties.
        val props = if (options.includeInternalProperties) globalPropertiesSnapshot() else null

        // sessionId is read through the session getter, so an expired session is cleared here and
        // sent as null.
        val body = AutoExperimentAssignmentRequest(
            modes = modes?.toList(),
            userId = resolvedUserId,
            deviceId = resolvedDeviceId,
            sessionId = sessionId,
            profile = profileProperties,
            sessionProperties = sessionProperties,
            properties = props,
        )

        log("autoAssignExperiments", body)

        val requestProps = buildMap<String, Any?> {
            // Modes appear lowercased in the filter view, for example PROFILE becomes "profile".
            modes?.let { put("modes", it.map { m -> m.name.lowercase(Locale.ROOT) }) }
            resolvedDeviceId?.let { put("deviceId", it) }
            sessionId?.let { put("sessionId", it) }
            profileProperties?.let { put("profile", it) }
            sessionProperties?.let { put("sessionProperties", it) }
            props?.let { put("properties", it) }
        }
        val payload = TrackPayload(
            name = "__experiments_auto_assign",
            properties = requestProps,
            profileId = resolvedUserId,
        )
        val requestPayload = TrackHandlerPayload.Track(payload)
        val shouldCapture = opts.shouldCaptureRequest
        if (shouldCapture != null &&
            !shouldCapture(autoAssignExperimentsRequestUrl, requestPayload)
        ) {
            log(
                "request filtered by shouldCaptureRequest",
                autoAssignExperimentsRequestUrl,
                "__experiments_auto_assign",
            )
            // A filtered request returns the same empty list as a response with no assignments.
            return emptyList()
        }

        val response = api.fetchWithRetry(
            "/experiments/auto-assign",
            body,
            AutoExperimentAssignmentRequest.serializer(),
            AutoExperimentAssignmentResponse.serializer(),
            "POST",
            0,
        )
        // A null response or null assignments give an empty list, never null.
        return response?.assignments ?: emptyList()
    }

    /** Fire-and-forget variant of [assignExperiment]; the result is delivered on [callbackDispatcher]. */
    fun assignExperimentAsync(
        experimentId: String,
        options: ExperimentAssignmentOptions = ExperimentAssignmentOptions(),
        callbackDispatcher: CoroutineDispatcher = Dispatchers.Default,
        onResult: (ExperimentAssignmentResponse?) -> Unit,
    ) {
        // The fetch runs on the IO scope, and only onResult runs on callbackDispatcher.
        scope.launch {
            val result = assignExperiment(experimentId, options)
            withContext(callbackDispatcher) { onResult(result) }
        }
    }

    /** Read the device id held in the global properties (empty if absent). */
    open fun fetchDeviceId(): String =
        (globalPropertiesSnapshot()["__deviceId"] as? String) ?: ""

    // ---------------------------------------------------------------------
    // Remote configs
    // ---------------------------------------------------------------------

    /** Fetches remote config parameters for the automatic context merged with [context]. */
    open suspend fun fetchRemoteConfig(context: RemoteConfigContext = RemoteConfigContext()): RemoteConfigSnapshot {
        // Caller context fields override the automatic ones, and userProperties are unioned.
        val mergedContext = getAutoRemoteConfigContext().merge(context)
        val response = api.fetchGetWithRetry(
            "/remote-config",
            buildRemoteConfigQuery(mergedContext),
            RemoteConfigResponse.serializer(),
            0
        )
        // A missing response gives an empty snapshot rather than null.
        return RemoteConfigSnapshot(response?.parameters ?: emptyMap())
    }

    /**
     * Re-fetches sdk-config and replaces the collection config. Reuses the in-flight fetch if one
     * is already running.
     *
     * No-op when collectionConfig is disabled.
     */
    fun refreshSdkConfig() {
        // Returns nothing. The job stays internal, and an active fetch is reused.
        if (!opts.collectionConfig) return
        startSdkConfigRefresh()
    }

    /** Completed/running job enables awaiting; a running job reuses the in-flight fetch. */
    protected fun startSdkConfigRefresh(): Job = synchronized(stateLock) {
        // A finished job is replaced by a new launch. An active one is handed back so concurrent
        // callers share one fetch.
        val existing = sdkConfigJob
        if (existing != null && existing.isActive) return@synchronized existing
        val job = scope.launch {
            val result = api.fetchGetWithRetry(
                "/sdk-config",
                buildRemoteConfigQuery(getAutoRemoteConfigContext()),
                SdkConfigResponse.serializer(),
                0
            )
            // On success the remote rules are replaced, the expiry is reset and the snapshot is
            // persisted. The server session timeout is adopted only when options set none.
            if (result != null) {
                sdkCollectionConfig = result.collection
                if (result.maxSessionTimeoutInMin != null) {
                    // normalizeSessionTimeoutInMin returns null only for a null option, so the
                    // server value applies only when the local option is unset. The server value
                    // is not clamped: 2000 minutes becomes 120,000,000 ms.
                    val value = result.maxSessionTimeoutInMin.takeIf { it > 0 && normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin) == null }
                    if (value != null) applySessionTimeoutMs(value * 60_000L)
                }
                val now = System.currentTimeMillis()
                // Despite its name, ttlSec holds milliseconds here. A missing TTL means 300 s
                // (300,000 ms), and 0 or less is raised to 1 s.
                val ttlSec = (result.ttlSec ?: 300).coerceAtLeast(1) * 1000L
                sdkConfigExpiresAtMs = now + ttlSec
                persistSdkConfigSnapshot()
            } else {
                // On failure the previous config is kept and a refresh is allowed again 30 s
                // later.
                sdkConfigExpiresAtMs = System.currentTimeMillis() + SDK_CONFIG_RETRY_MS
            }
            // Set in both branches, which lets applyCollectionRules start expiry-driven refreshes.
            sdkConfigSettled = true
        }
        sdkConfigJob = job
        job
    }

    /**
     * Reading the session has side effects. At or after the expiry (now >= expiresAt), it clears
     * the id and the refresh key, drops SESSION assignments, calls onSessionIdExpired and returns
     * null.
     */
    val session: SessionInfo? get() {
        val id = currentSessionId ?: return null
        if (System.currentTimeMillis() >= sessionIdExpiresAt) {
            currentSessionId = null
            sessionIdExpiresAt = 0
            lastAutoSessionKey = null
            removeSessionAssignments()
            onSessionIdExpired()
            return null
        }
        // Remaining time is clamped at 0 ms.
        return SessionInfo(id, sessionIdExpiresAt, maxOf(0, sessionIdExpiresAt - System.currentTimeMillis()))
    }
    /**
     * Every sessionId read runs the expiry check above.
     */
    val sessionId: String? get() = session?.id

    /** Records a session id from the server; refreshes captured variants when the id changes. */
    protected open fun onSessionId(id: String, estimatedTtlMs: Long? = null, estimatedExpiresAt: Long? = null) {
        // Every response renews the expiry. Captured variants are refreshed only when the id
        // differs from the last refreshed one.
        currentSessionId = id
        sessionIdExpiresAt = normalizeSessionExpiryFromResponse(estimatedTtlMs, estimatedExpiresAt)
        notifySessionUpdated()
        if (lastAutoSessionKey != id) {
            lastAutoSessionKey = id
            refreshCapturedVariants()
        }
    }

    // Restores a persisted session with an absolute epoch expiry; captured variants are not refreshed.
    protected fun restoreSessionId(id: String, expiresAt: Long) {
        // lastAutoSessionKey is set to the restored id, so the next response for the same session
        // does not trigger a variant refresh.
        currentSessionId = id
        sessionIdExpiresAt = normalizeRestoredSessionExpiresAt(expiresAt)
        lastAutoSessionKey = id
        notifySessionUpdated()
    }

    /**
     * Subclass hook, called from the session getter after the expired session state has been
     * cleared.
     */
    protected open fun onSessionIdExpired() {}

    private fun notifySessionUpdated() {
        // Nothing happens without a callback or a current session. Callback exceptions are logged
        // and swallowed, so they never reach session handling.
        val callback = opts.onSessionUpdated ?: return
        val currentId = currentSessionId ?: return
        try {
            callback(SessionInfo(currentId, sessionIdExpiresAt, maxOf(0, sessionIdExpiresAt - System.currentTimeMillis())))
        } catch (error: Throwable) {
            val message = error.message ?: error::class.simpleName
            log("onSessionUpdated callback failed", message)
        }
    }

    fun setSessionProperties(properties: Map<String, Any?>) {
        // Replaces the whole map instead of merging it as setGlobalProperties does.
        // autoAssignExperiments sends it.
        sessionProperties = properties
    }

    /** Resets profile and session state, stops the session heartbeat and empties the persisted batch queue. */
    open fun clear() {
        // Global properties, pending revenues, the deferred event queue and the in-memory batch
        // queue are left as they are.
        log("clear")
        profileId = null
        profileProperties = null
        sessionProperties = null
        currentSessionId = null
        sessionIdExpiresAt = 0
        lastAutoSessionKey = null
        synchronized(stateLock) {
            capturedAssignments.clear()
        }
        stopSessionHeartbeat()
        persistBatchQueue("[]")
    }

    /** Unblocks deferUntilIdentify and flushes the queue. */
    fun ready() {
        // Turns the gate off before flushing. Deferred Track events with no profileId get the
        // current profileId, which may be null.
        deferUntilIdentifyEnabled = false
        flush()
    }

    /** Loads pending revenues persisted by a previous process. */
    protected open fun loadPersistedRevenues(): List<PendingRevenueEntry> = emptyList()

    /**
     * Receives the full remaining list on every change, or an empty list after a flush or clear.
     */
    protected open fun persistRevenues(revenues: List<PendingRevenueEntry>) {}

    /** Replaces the pending revenues with the persisted ones. */
    protected fun restorePersistedRevenues() {
        // Replaces rather than appends, so entries staged before the restore are discarded.
        synchronized(stateLock) {
            pendingRevenues.clear()
            pendingRevenues.addAll(loadPersistedRevenues())
        }
    }

    /** Storage hooks for the batch queue; the base class keeps nothing. */
    protected open fun loadPersistedBatchQueue(): String? = null

    /**
     * Receives a JSON array of batch envelopes after every change to the queue, or "[]" from
     * clear.
     */
    protected open fun persistBatchQueue(json: String) {}

    /** Storage hooks for the SDK config snapshot as JSON; the base class keeps nothing. */
    protected open fun loadPersistedSdkConfig(): String? = null

    /**
     * Receives the snapshot written after each successful sdk-config fetch.
     */
    protected open fun persistSdkConfig(json: String) {}

    protected fun restorePersistedSdkConfig() {
        // A missing or undecodable snapshot leaves the config state untouched.
        val json = loadPersistedSdkConfig() ?: return
        val snapshot = runCatching {
            batchJson.decodeFromString(PersistedSdkConfigSnapshot.serializer(), json)
        }.getOrNull() ?: return
        sdkCollectionConfig = snapshot.collection
        if (snapshot.maxSessionTimeoutInMin != null) {
            // Same rule as a live fetch: the stored timeout applies only when no local timeout is
            // configured.
            val value = snapshot.maxSessionTimeoutInMin.takeIf { it > 0 && normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin) == null }
            if (value != null) applySessionTimeoutMs(value * 60_000L)
        }
        // The stored expiry is kept even if it has passed. The next Track payload then starts a
        // refresh because settled is now true.
        sdkConfigExpiresAtMs = snapshot.expiresAtMs
        sdkConfigSettled = true
    }

    private fun applySessionTimeoutMs(nextSessionTimeoutMs: Long) {
        // The heartbeat is rescheduled only when it is active and the value actually changed, so
        // the new interval takes effect at once.
        val shouldRescheduleHeartbeat = synchronized(stateLock) {
            val changed = sessionTimeoutMs != nextSessionTimeoutMs
            sessionTimeoutMs = nextSessionTimeoutMs
            sessionHeartbeatActive && changed
        }
        if (shouldRescheduleHeartbeat) {
            scheduleSessionHeartbeat()
        }
    }

    private fun persistSdkConfigSnapshot() {
        // The timeout is stored as whole minutes, for example 1,800,000 ms becomes 30. It is
        // written even when it came from local options, and a restore ignores it while options set
        // one.
        val snapshot = PersistedSdkConfigSnapshot(
            collection = sdkCollectionConfig,
            maxSessionTimeoutInMin = (sessionTimeoutMs / 60_000L).toInt(),
            expiresAtMs = sdkConfigExpiresAtMs,
        )
        persistSdkConfig(batchJson.encodeToString(PersistedSdkConfigSnapshot.serializer(), snapshot))
    }

    /** Puts the persisted batch items ahead of the queue when batching is enabled. */
    protected fun restorePersistedBatchQueue() {
        // With batching off, the persisted queue is ignored and left in storage.
        if (!opts.batchEnable) return
        val json = loadPersistedBatchQueue() ?: return
        try {
            // Bad JSON for the whole array is swallowed by the catch below. Bad individual
            // envelopes are skipped one by one.
            val items = batchJson.decodeFromString(
                ListSerializer(JsonObject.serializer()),
                json
            )
            val restored = items.mapNotNull { deserializeFromBatchEnvelope(it) }
            if (restored.isNotEmpty()) {
                synchronized(stateLock) {
                    // Adding to the front in reverse keeps the persisted order ahead of items
                    // queued in this process. For example, persisted [a, b] and queue [c] give [a,
                    // b, c].
                    for (i in restored.indices.reversed()) {
                        batchQueue.addFirst(restored[i])
                    }
                }
                // The restored items go out on the normal timeout flush.
                scheduleBatchFlush()
            }
        } catch (_: Exception) { /* ignore corrupt persisted queue */ }
    }

    private fun send(payload: TrackHandlerPayload) {
        // Disabled SDK: every payload is dropped before any rule runs.
        if (!opts.enabled) return

        // Collection rules run before the user shouldTrack hook.
        val filtered = applyCollectionRules(payload) ?: return

        // Session heartbeats bypass the user shouldTrack hook and continue through the same
        // queue and batching path.
        val isHeartbeat = isSessionHeartbeatPayload(filtered)
        if (!isHeartbeat) {
            opts.shouldTrack?.let { fn ->
                if (!fn(filtered)) {
                    log("filtered by shouldTrack", filtered.type)
                    return
                }
            }
        }

        // Until a profile is identified, events wait in the queue; ready() lifts the gate and
        // flushes them.
        if (deferUntilIdentifyEnabled) {
            // profileId is checked under the same lock that flushQueuedEvents drains with, so an
            // event is either queued before a drain or sent directly.
            val queued = synchronized(stateLock) {
                if (profileId == null) {
                    eventQueue.addLast(filtered); true
                } else false
            }
            if (queued) {
                log("queued (deferUntilIdentify)")
                return
            }
        }

        // Batched items are stamped and persisted, while unbatched ones are posted on their own
        // coroutine.
        if (opts.batchEnable) {
            enqueueBatch(filtered)
        } else dispatch(filtered)
    }

    /**
     * Same gates as send, but it never batches and it blocks the caller.
     */
    private fun sendBlocking(payload: TrackHandlerPayload) {
        // With the SDK disabled, every payload is dropped.
        if (!opts.enabled) {
            return
        }

        val gatedPayload = applyCollectionRules(payload) ?: return

        if (!isSessionHeartbeatPayload(gatedPayload)) {
            // Apply filter if provided
            if (opts.shouldTrack?.invoke(gatedPayload) == false) {
                log("filtered by shouldTrack", gatedPayload.type)
                return
            }
        }

        // While no profileId is set, events are queued instead of being sent.
        if (deferUntilIdentifyEnabled) {
            val shouldQueue = synchronized(stateLock) {
                if (profileId == null) {
                    eventQueue.addLast(gatedPayload)
                    true
                } else {
                    false
                }
            }
            if (shouldQueue) {
                log("queued (deferUntilIdentify)")
                return
            }
        }

        // runBlocking holds the calling thread until the dispatch, including retries, completes.
        runBlocking {
            dispatchPayload(gatedPayload)
        }
    }

    private fun applyCollectionRules(payload: TrackHandlerPayload): TrackHandlerPayload? {
        // Only Track payloads are filtered. Identify, increment and decrement pass unchanged.
        if (payload !is TrackHandlerPayload.Track) return payload

        // Apply top-level explicit rules first. These do not depend on
        // remote collection config being enabled.
        val localDecision = resolveLocalSdkCollection(
            allowEvents = opts.allowEvents,
            blockEvents = opts.blockEvents,
            blockProperties = opts.blockProperties,
            eventName = payload.payload.name,
            properties = payload.payload.properties ?: emptyMap()
        )

        // Local allow and block rules run first and can drop the event or rewrite its properties.
        // The remote rules then see the rewritten properties.
        return when (localDecision) {
            is SdkCollectionDecision.Dropped -> {
                log("event dropped by SDK collection rules", payload.payload.name, localDecision.reason)
                null
            }
            is SdkCollectionDecision.Allowed -> {
                val localPayload = payload.copy(
                    payload = payload.payload.copy(properties = localDecision.properties)
                )

                // An expired config starts a background refresh. This event is still judged by the
                // config already loaded.
                if (
                    opts.collectionConfig &&
                    sdkConfigSettled &&
                    sdkConfigExpiresAtMs > 0 &&
                    System.currentTimeMillis() >= sdkConfigExpiresAtMs
                ) {
                    startSdkConfigRefresh()
                }

                // Apply the remote collection rules on top of the local ones.
                val decision = resolveSdkCollection(
                    config = sdkCollectionConfig,
                    eventName = localPayload.payload.name,
                    clientId = opts.appId,
                    properties = localPayload.payload.properties ?: emptyMap(),
                    context = getAutoRemoteConfigContext()
                )
                // A remote drop returns null, which every caller treats as "do not send".
                when (decision) {
                    is SdkCollectionDecision.Allowed -> localPayload.copy(
                        payload = localPayload.payload.copy(properties = decision.properties)
                    )
                    is SdkCollectionDecision.Dropped -> {
                        log("event dropped by collection rules", localPayload.payload.name, decision.reason)
                        null
                    }
                }
            }
        }
    }

    /**
     * Turns heartbeats on. The first one is due one interval after this call or after the latest
     * track.
     */
    internal fun startSessionHeartbeat() {
        synchronized(stateLock) {
            sessionHeartbeatActive = true
        }
        scheduleSessionHeartbeat()
    }

    internal fun stopSessionHeartbeat() {
        // Bumping the generation makes a heartbeat coroutine already past its delay exit without
        // sending.
        synchronized(stateLock) {
            sessionHeartbeatActive = false
            sessionHeartbeatGeneration += 1
            sessionHeartbeatJob?.cancel()
            sessionHeartbeatJob = null
        }
    }

    private fun scheduleSessionHeartbeat() {
        val generation: Long
        synchronized(stateLock) {
            // This return leaves the whole function, so nothing is scheduled while heartbeats are
            // off or the SDK is disabled.
            if (!sessionHeartbeatActive || !opts.enabled) return
            sessionHeartbeatGeneration += 1
            generation = sessionHeartbeatGeneration
            // Only one pending heartbeat exists at a time, because the previous one is cancelled.
            sessionHeartbeatJob?.cancel()
            sessionHeartbeatJob = scope.launch {
                delay(sessionHeartbeatIntervalMs)
                // State is checked again after the delay, since stop or a newer schedule may have
                // happened meanwhile.
                val shouldSend = synchronized(stateLock) {
                    sessionHeartbeatActive && opts.enabled && sessionHeartbeatGeneration == generation
                }
                if (!shouldSend) return@launch

                sendSessionHeartbeat()
                // Rescheduling after each send makes the heartbeat periodic.
                scheduleSessionHeartbeat()
            }
        }
    }

    private fun sendSessionHeartbeat() {
        // The heartbeat carries global properties plus __heartbeat=true. It goes through
        // sendDirect, so it is neither deferred nor batched.
        val properties = globalPropertiesSnapshot().toMutableMap()
        properties["__heartbeat"] = true
        sendDirect(
            TrackHandlerPayload.Track(
                payload = TrackPayload(
                    name = "sdk_heartbeat",
                    properties = properties,
                    profileId = profileId
                )
            )
        )
    }

    /**
     * Interval = max(5 s, min(80% of timeout, timeout − 5 s)). For 30 minutes: min(1,440,000,
     * 1,795,000) = 1,440,000 ms. For 1 minute: min(48,000, 55,000) = 48,000 ms.
     */
    private val sessionHeartbeatIntervalMs: Long
        get() = maxOf(
            5_000L,
            minOf(
                (sessionTimeoutMs * 0.8).toLong(),
                maxOf(5_000L, sessionTimeoutMs - 5_000L)
            )
        )

    /**
     * Fire-and-forget: the result and any session id are handled inside dispatchPayload.
     */
    private fun dispatch(payload: TrackHandlerPayload) {
        scope.launch {
            dispatchPayload(payload)
        }
    }

    /**
     * Like send, but without the deferUntilIdentify gate and without batching.
     */
    private fun sendDirect(payload: TrackHandlerPayload) {
        if (!opts.enabled) {
            return
        }

        val gatedPayload = applyCollectionRules(payload) ?: return

        if (!isSessionHeartbeatPayload(gatedPayload)) {
            if (opts.shouldTrack?.invoke(gatedPayload) == false) {
                log("filtered by shouldTrack", gatedPayload.type)
                return
            }
        }

        dispatch(gatedPayload)
    }

    private fun isSessionHeartbeatPayload(payload: TrackHandlerPayload): Boolean {
        return payload is TrackHandlerPayload.Track && payload.payload.name == "sdk_heartbeat"
    }

    // Sends one payload to the track endpoint; returns true when it was filtered out or got a response.
    private suspend fun dispatchPayload(payload: TrackHandlerPayload, timestamp: String? = null): Boolean {
        // Heartbeats skip shouldCaptureRequest, and every other payload type is checked.
        if (!isSessionHeartbeatPayload(payload)) {
            val shouldCaptureRequest = opts.shouldCaptureRequest
            if (shouldCaptureRequest != null && !shouldCaptureRequest(trackRequestUrl, payload)) {
                log("request filtered by shouldCaptureRequest", trackRequestUrl, payload.type)
                return true
            }
        }

        // Track bodies are built as a JsonObject so __maxSessionTimeoutInMin can be added. The
        // other three types go out without it.
        val response: TrackResponse? = when (payload) {
            is TrackHandlerPayload.Track -> api.fetchWithRetry(
                "/track",
                buildTrackApiRequest(type = "track", payload = payload.payload, timestamp = timestamp),
                JsonObject.serializer(),
                TrackResponse.serializer(),
                "POST",
                0,
            )
            is TrackHandlerPayload.Identify -> api.fetchWithRetry(
                "/track",
                TrackApiRequest(type = "identify", payload = payload.payload, __timestamp = timestamp),
                TrackApiRequest.serializer(IdentifyPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
            is TrackHandlerPayload.Increment -> api.fetchWithRetry(
                "/track",
                TrackApiRequest(type = "increment", payload = payload.payload, __timestamp = timestamp),
                TrackApiRequest.serializer(IncrementPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
            is TrackHandlerPayload.Decrement -> api.fetchWithRetry(
                "/track",
                TrackApiRequest(type = "decrement", payload = payload.payload, __timestamp = timestamp),
                TrackApiRequest.serializer(DecrementPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
        }

        // Any response that carries a session id renews or replaces the session.
        if (response != null) {
            val sessionId = response.sessionId
            if (sessionId != null) {
                onSessionId(sessionId, response.estimatedSessionTtlMs, response.estimatedSessionExpiresAt)
            }
        }

        // Only a null response counts as failure. flushBatchInternal re-queues the items for which
        // this returns false.
        return response != null
    }

    private fun buildTrackApiRequest(
        type: String,
        payload: TrackPayload,
        timestamp: String? = null,
    ): JsonObject {
        // __timestamp is added only when given, as on the batch fallback path. The session timeout
        // comes only from local options.
        return buildJsonObject {
            put("type", type)
            put("payload", batchJson.encodeToJsonElement(TrackPayload.serializer(), payload))
            if (timestamp != null) {
                put("__timestamp", timestamp)
            }
            sdkSessionTimeoutInMin()?.let { put("__maxSessionTimeoutInMin", it) }
        }
    }

    /**
     * Null when the options set no timeout. In that case no __maxSessionTimeoutInMin key is sent.
     */
    private fun sdkSessionTimeoutInMin(): Int? {
        return normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin)
    }

    private fun flush() {
        // Fire-and-forget wrapper used by identify without profile data and by ready().
        scope.launch {
            flushQueuedEvents()
        }
    }

    private suspend fun flushQueuedEvents() {
        // The queue is drained atomically, and events deferred while this runs wait for the next
        // flush.
        val pending = synchronized(stateLock) {
            val copy = eventQueue.toList()
            eventQueue.clear()
            copy
        }

        pending.forEach { evt ->
            // Track events queued before a profile was known get the current profile id.
            val payloadWithProfile = when (evt) {
                is TrackHandlerPayload.Track -> if (evt.payload.profileId != null) evt else evt.copy(payload = evt.payload.copy(profileId = profileId))
                else -> evt
            }

            // Collection rules run again against the config current at flush time, while
            // shouldTrack is not rerun.
            val payloadToSend = applyCollectionRules(payloadWithProfile) ?: return@forEach
            // Unbatched events are awaited one by one, so they go out in queue order.
            if (opts.batchEnable) {
                enqueueBatch(payloadToSend)
            } else {
                dispatchPayload(payloadToSend)
            }
        }

        // With batching, the drained events are posted at once instead of waiting for the timer.
        if (opts.batchEnable && pending.isNotEmpty()) {
            flushBatchInternal()
        }
    }

    /**
     * Serialises a [BatchQueueItem] into the envelope stored by [persistBatchQueue],
     * including `__maxSessionTimeoutInMin` when a session timeout is configured.
     */
    private fun serializeEnvelopeForPersist(item: BatchQueueItem): JsonObject {
        // Payload serializers are chosen by type to match the persisted "type" field that
        // deserializeFromBatchEnvelope switches on.
        val payloadJson: JsonElement = when (val p = item.payload) {
            is TrackHandlerPayload.Track ->
                batchJson.encodeToJsonElement(TrackPayload.serializer(), p.payload)

            is TrackHandlerPayload.Identify ->
                batchJson.encodeToJsonElement(IdentifyPayload.serializer(), p.payload)

            is TrackHandlerPayload.Increment ->
                batchJson.encodeToJsonElement(IncrementPayload.serializer(), p.payload)

            is TrackHandlerPayload.Decrement ->
                batchJson.encodeToJsonElement(DecrementPayload.serializer(), p.payload)
        }
        return buildJsonObject {
            put("type", item.payload.type)
            put("payload", payloadJson)
            put("__timestamp", item.timestamp)
            val maxMin = sdkSessionTimeoutInMin()
            if (maxMin != null) put("__maxSessionTimeoutInMin", maxMin)
        }
    }

    private fun deserializeFromBatchEnvelope(obj: JsonObject): BatchQueueItem? {
        // An envelope without type or payload is skipped. A missing timestamp is replaced by the
        // current time.
        val type = (obj["type"] as? JsonPrimitive)?.content ?: return null
        val payload = obj["payload"] as? JsonObject ?: return null
        val timestamp = (obj["__timestamp"] as? JsonPrimitive)?.content ?: nowIso8601()
        return try {
            // An unknown type gives null, and a payload that fails to decode is caught, so either
            // way only that envelope is dropped.
            val trackPayload: TrackHandlerPayload? = when (type) {
                "track" -> TrackHandlerPayload.Track(
                    batchJson.decodeFromJsonElement(TrackPayload.serializer(), payload)
                )

                "identify" -> TrackHandlerPayload.Identify(
                    batchJson.decodeFromJsonElement(IdentifyPayload.serializer(), payload)
                )

                "increment" -> TrackHandlerPayload.Increment(
                    batchJson.decodeFromJsonElement(IncrementPayload.serializer(), payload)
                )

                "decrement" -> TrackHandlerPayload.Decrement(
                    batchJson.decodeFromJsonElement(DecrementPayload.serializer(), payload)
                )

                else -> null
            }
            trackPayload?.let { BatchQueueItem(it, timestamp) }
        } catch (e: Exception) {
            null
        }
    }

    private fun snapshotBatchQueueAsJson(): String {
        // Envelopes are built under the lock, and encoding to a string happens after it is
        // released.
        val envelopes = synchronized(stateLock) {
            batchQueue.map { item -> serializeEnvelopeForPersist(item) }
        }
        return batchJson.encodeToString(
            ListSerializer(JsonObject.serializer()),
            envelopes
        )
    }

    // -------------------------------------------------------------------------
    // Batch helpers
    // -------------------------------------------------------------------------

    /** Returns the current time as an ISO-8601 UTC string with milliseconds. */
    private fun nowIso8601(): String {
        // A fresh formatter per call, because SimpleDateFormat instances are not thread-safe and
        // this runs on many coroutines. The output is always UTC with a literal Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /** Generates a message ID in the form `"<epochMs>-<random hex>"`. */
    private fun generateBatchMessageId(): String {
        // The random part is below 0xFFFFFF and in hex without zero padding, so its length varies.
        // For example, 255 becomes "ff".
        val rand = (Math.random() * 0xFFFFFF).toLong().toString(16)
        return "${System.currentTimeMillis()}-$rand"
    }

    /**
     * Stamps an operation with an ISO-8601 timestamp, injecting `__timestamp` and `__messageId`
     * into the properties of a [TrackHandlerPayload.Track] payload.
     */
    private fun stampPayloadForBatch(payload: TrackHandlerPayload): BatchQueueItem {
        // Caller-supplied __timestamp and __messageId properties are kept. Only missing ones are
        // filled in.
        val ts = nowIso8601()
        val stamped = when (payload) {
            is TrackHandlerPayload.Track -> {
                val props = (payload.payload.properties ?: emptyMap()).toMutableMap()
                if (!props.containsKey("__timestamp")) props["__timestamp"] = ts
                if (!props.containsKey("__messageId")) props["__messageId"] = generateBatchMessageId()
                payload.copy(payload = payload.payload.copy(properties = props))
            }

            else -> payload  // identify/increment/decrement: no properties to stamp
        }
        // The item timestamp is always the current time, even when the properties carry a caller
        // __timestamp.
        return BatchQueueItem(stamped, ts)
    }

    /**
     * Serialises a [BatchQueueItem] to a [JsonObject] for a batch request.
     *
     * Unlike [serializeEnvelopeForPersist], this excludes `__maxSessionTimeoutInMin`.
     */
    private fun serializeToBatchItem(item: BatchQueueItem): JsonObject {
        // The same payload encoding as the persisted form, used per item in a /track/batch body.
        val payloadJson: JsonElement = when (val p = item.payload) {
            is TrackHandlerPayload.Track ->
                batchJson.encodeToJsonElement(TrackPayload.serializer(), p.payload)

            is TrackHandlerPayload.Identify ->
                batchJson.encodeToJsonElement(IdentifyPayload.serializer(), p.payload)

            is TrackHandlerPayload.Increment ->
                batchJson.encodeToJsonElement(IncrementPayload.serializer(), p.payload)

            is TrackHandlerPayload.Decrement ->
                batchJson.encodeToJsonElement(DecrementPayload.serializer(), p.payload)
        }
        return buildJsonObject {
            put("type", item.payload.type)
            put("payload", payloadJson)
            put("__timestamp", item.timestamp)
        }
    }

    /**
     * Adds an operation to the batch queue.
     * If the queue reaches [PritaTixOptions.batchSize] (clamped to 1..100), an immediate
     * flush is triggered; otherwise [scheduleBatchFlush] starts or continues the timeout timer.
     */
    private fun enqueueBatch(payload: TrackHandlerPayload) {
        // Stamping happens outside the lock. The clamp turns 0 into 1 and 500 into 100.
        val stamped = stampPayloadForBatch(payload)
        val batchSize = opts.batchSize.coerceIn(1, MAX_BATCH_ITEMS)
        val shouldFlushNow = synchronized(stateLock) {
            batchQueue.addLast(stamped)
            batchQueue.size >= batchSize
        }
        // The whole queue is persisted after every enqueue.
        persistBatchQueue(snapshotBatchQueueAsJson())
        if (shouldFlushNow) {
            // A full queue cancels the timer and flushes immediately.
            synchronized(stateLock) { batchFlushJob?.cancel(); batchFlushJob = null }
            scope.launch { flushBatchInternal() }
        } else {
            scheduleBatchFlush()
        }
    }

    /**
     * Starts a one-shot timer that calls [flushBatchInternal] after [PritaTixOptions.batchTimeoutMs].
     * If a timer is already pending, this call is a no-op.
     */
    private fun scheduleBatchFlush() {
        synchronized(stateLock) {
            // An active timer is kept, so the timeout counts from the first unflushed item, not
            // from the latest one.
            if (batchFlushJob?.isActive == true) return
            batchFlushJob = scope.launch {
                delay(opts.batchTimeoutMs)
                flushBatchInternal()
            }
        }
    }

    private suspend fun flushBatchInternal() {
        // Loops over chunks of up to 100 until the queue is empty or a chunk partly fails. Items
        // enqueued meanwhile are picked up by the same loop.
        while (true) {
            val batch = synchronized(stateLock) {
                if (batchQueue.isEmpty()) {
                    // This return leaves the whole function and clears the timer reference so a
                    // later enqueue can start a new one.
                    batchFlushJob = null
                    return
                }
                val size = minOf(batchQueue.size, MAX_BATCH_ITEMS)
                val chunk = mutableListOf<BatchQueueItem>()
                repeat(size) {
                    chunk.add(batchQueue.removeFirst())
                }
                if (batchQueue.isEmpty()) batchFlushJob = null
                chunk
            }

            val body = TrackBatchRequest(batch = batch.map { serializeToBatchItem(it) })

            val result = api.fetchWithRetry(
                "/track/batch",
                body,
                TrackBatchRequest.serializer(),
                TrackBatchResponse.serializer(),
                "POST",
                0,
            )

            // When the batch request fails, each item is retried on its own. Items that still fail
            // go back to the front and end this flush until the timer fires.
            if (result == null) {
                // Batch request failed. Dispatch each item individually and re-queue the ones that fail.
                val failed = mutableListOf<BatchQueueItem>()
                for (item in batch) {
                    val ok = dispatchPayload(item.payload, item.timestamp)
                    if (!ok) failed.add(item)
                }
                if (failed.isNotEmpty()) {
                    synchronized(stateLock) {
                        // Adding the failed items in reverse to the front keeps their original
                        // order ahead of anything queued since.
                        failed.reversed().forEach { batchQueue.addFirst(it) } // re-enqueue at front
                        batchFlushJob = null
                    }
                    persistBatchQueue(snapshotBatchQueueAsJson())
                    scheduleBatchFlush() // retry soon
                    return
                }
            } else {
                // A session id at the top level wins. Otherwise the first per-item result that has
                // one is used, and TTL and expiry are picked the same way.
                val sessionId = result.sessionId ?: result.results?.firstNotNullOfOrNull { it.sessionId }
                val estimatedTtlMs = result.estimatedSessionTtlMs ?: result.results?.firstNotNullOfOrNull { it.estimatedSessionTtlMs }
                val estimatedExpiresAt = result.estimatedSessionExpiresAt ?: result.results?.firstNotNullOfOrNull { it.estimatedSessionExpiresAt }
                if (sessionId != null) onSessionId(sessionId, estimatedTtlMs, estimatedExpiresAt)
            }
            // Persisted after each chunk, so storage reflects only the items still queued.
            persistBatchQueue(snapshotBatchQueueAsJson())
        }
    }

    fun flushBatch() {
        // Public trigger for an immediate flush, independent of size and timer.
        scope.launch { flushBatchInternal() }
    }

    protected fun log(vararg args: Any?) {
        // Prints to standard output only when verbose is enabled.
        if (opts.verbose) {
            println("[PritaTix.app] ${args.joinToString(" ")}")
        }
    }

    /**
     * setGlobalProperties replaces the map rather than mutating it, so the returned map does not
     * change afterward.
     */
    private fun globalPropertiesSnapshot(): Map<String, Any?> = synchronized(stateLock) {
        globalProperties
    }

    // ------------------------------------------------------------------
    // Remote config
    // ------------------------------------------------------------------
    protected open fun getAutoRemoteConfigContext(): RemoteConfigContext {
        // randomSeed prefers the profile id, then the session id, then a non-blank device id.
        // Language and country fall back to the default locale, for example "en-US" and "US".
        val locale = Locale.getDefault()
        val resolvedProfileId = profileId
        val resolvedRandomSeed = resolvedProfileId ?: sessionId ?: fetchDeviceId().takeIf { it.isNotBlank() }
        val language = opts.language ?: locale.toLanguageTag().takeIf { it.isNotBlank() }
        val country = opts.country ?: locale.country.takeIf { it.isNotBlank() }
        return RemoteConfigContext(
            platform = opts.platform,
            appVersion = opts.appVersion,
            buildNumber = opts.buildNumber,
            language = language,
            country = country,
            profileId = resolvedProfileId,
            sessionId = sessionId,
            randomSeed = resolvedRandomSeed,
            userProperties = getRemoteConfigUserProperties(),
        )
    }

    /**
     * Only String, Number and Boolean values are kept, so nested maps and nulls never reach the
     * query.
     */
    private fun getRemoteConfigUserProperties(): Map<String, Any?> =
        globalPropertiesSnapshot().filterValues { value ->
            value is String || value is Number || value is Boolean
        }

    /**
     * Parameters follow a fixed order, and blank values are left out. Scalar userProperties are
     * sent as one JSON string, for example {"plan":"pro","age":30}.
     */
    private fun buildRemoteConfigQuery(context: RemoteConfigContext): Map<String, String> {
        val query = LinkedHashMap<String, String>()
        addToQuery(query, "platform", context.platform)
        addToQuery(query, "appVersion", context.appVersion)
        addToQuery(query, "buildNumber", context.buildNumber)
        addToQuery(query, "language", context.language)
        addToQuery(query, "country", context.country)
        addToQuery(query, "profileId", context.profileId)
        addToQuery(query, "sessionId", context.sessionId)
        addToQuery(query, "randomSeed", context.randomSeed)
        context.userProperties?.filterValues { value ->
            value is String || value is Number || value is Boolean
        }?.takeIf { it.isNotEmpty() }?.let { userProps ->
            val jsonObject = JsonObject(
                userProps.mapValues { (_, value) ->
                    when (value) {
                        is Boolean -> JsonPrimitive(value)
                        is Number -> JsonPrimitive(value)
                        else -> JsonPrimitive(value.toString())
                    }
                }
            )
            query["userProperties"] = jsonObject.toString()
        }
        return query
    }

    // A null or blank value adds no parameter.
    private fun addToQuery(query: LinkedHashMap<String, String>, key: String, value: String?) {
        if (!value.isNullOrBlank()) query[key] = value
    }

    /**
     * Resolves the session expiry from a server response: a positive TTL wins, then a
     * future absolute expiry, otherwise the local session timeout from now.
     */
    protected fun normalizeSessionExpiryFromResponse(
        estimatedTtlMs: Long? = null,
        estimatedExpiresAt: Long? = null
    ): Long {
        // A zero or negative TTL is ignored. For example, a TTL of 60,000 gives now + 60 s, and an
        // expiry already in the past gives now + sessionTimeoutMs.
        if (estimatedTtlMs != null && estimatedTtlMs > 0L) {
            return System.currentTimeMillis() + estimatedTtlMs
        }
        if (estimatedExpiresAt != null && estimatedExpiresAt > 0L) {
            return if (estimatedExpiresAt > System.currentTimeMillis()) estimatedExpiresAt
            else System.currentTimeMillis() + sessionTimeoutMs
        }
        return System.currentTimeMillis() + sessionTimeoutMs
    }

    protected fun normalizeRestoredSessionExpiresAt(expiresAt: Long?): Long {
        // A past expiry is extended by one timeout from that past time. For example, with a
        // 30-minute timeout, an expiry 10 minutes ago becomes now + 20 minutes. One older than a
        // full timeout stays past, and the session getter clears it on first read.
        if (expiresAt != null && expiresAt > 0L) {
            return if (expiresAt > System.currentTimeMillis()) expiresAt
            else expiresAt + sessionTimeoutMs
        }
        return System.currentTimeMillis() + sessionTimeoutMs
    }

    /**
     * expiresAtMs is absolute epoch ms. The defaults let JSON that lacks a field still decode.
     */
    @Serializable
    private data class PersistedSdkConfigSnapshot(
        val collection: SdkCollectionConfig? = null,
        val maxSessionTimeoutInMin: Int? = null,
        val expiresAtMs: Long = 0
    )
}
