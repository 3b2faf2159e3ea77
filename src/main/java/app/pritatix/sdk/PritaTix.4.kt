package app.pritatix.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

open class PritaTix
private constructor(
    val opts: PritaTixOptions,
    private val scope: CoroutineScope
) {
    @Volatile
    var profileId: String? = null
        private set

    @Volatile
    private var profileProperties: Map<String, Any?>? = null

    // Guards pendingRevenues; the list is copied under the lock and persisted outside it.
    private val stateLock = Any()
    private val pendingRevenues = mutableListOf<PendingRevenueEntry>()
    private var lastPagePath: String = ""

    /**
     * Track a caught throwable as an event, with its class, message and stack trace.
     */
    fun trackError(
        throwable: Throwable,
        eventName: String = "caught_error",
        properties: Map<String, Any?> = emptyMap()
    ) {
        val errorProperties = mapOf(
            "errorClass" to throwable.javaClass.name,
            "message" to (throwable.message ?: ""),
            "stackTrace" to throwable.stackTraceToString()
        )
        // Caller properties are added last, so a key such as "message" replaces the generated
        // value.
        track(eventName, errorProperties + properties)
    }

    /**
     * Fire a track event and send it synchronously on the calling thread.
     */
    internal fun trackBlocking(name: String, properties: Map<String, Any?> = emptyMap()) {
        log("track", name, properties)
        // A String "profileId" in the event properties wins over the stored profile id for this
        // one event.
        val resolvedProfileId = properties["profileId"] as? String ?: profileId
        // On a key clash the right-hand map wins, so caller properties override global ones.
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
        profileId = payload.profileId
        // Both values are stored before the enabled check, so a disabled instance still keeps the
        // identity for later events.
        profileProperties = globalPropertiesSnapshot() + (payload.properties ?: emptyMap())
        if (!opts.enabled) {
            return
        }
        val identified = payload.copy(
            sessionId = payload.sessionId ?: getSessionId(),
        )

        // An Identify payload goes out only when hasProfileData accepts it; otherwise the call
        // just flushes.
        val withProperties = identified.takeIf(::hasProfileData)?.let {
            TrackHandlerPayload.Identify(
                it.copy(
                    properties = globalPropertiesSnapshot() + (it.properties ?: emptyMap())
                )
            )
        }

        if (withProperties == null) {
            flush()
        } else {
            // Order matters: batched events go out before the identify, and queued events after
            // it.
            scope.launch {
                if (opts.batchEnable) {
                    flushBatchInternal()
                }
                dispatchPayload(withProperties)
                flushQueuedEvents()
            }
        }
        // Runs whenever the instance is enabled, whether or not an Identify payload was sent.
        refreshProfileAssignments()
    }

    /**
     * Increment a numeric user counter attached to the current profile.
     */
    fun increment(payload: IncrementPayload) {
        log("increment", payload)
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
        // "deviceId" is moved to "__deviceId", but only when it is a String; any other value is
        // dropped.
        val revenueProps = properties.filterKeys { it != "deviceId" }.toMutableMap()
        (properties["deviceId"] as? String)?.let {
            revenueProps["__deviceId"] = it
        }
        // Set last, so a caller "__revenue" key never survives.
        revenueProps["__revenue"] = amount
        track("revenue", revenueProps)
    }

    /**
     * Track a page view without a path.
     */
    fun pageView(properties: Map<String, Any?> = emptyMap()) {
        log("pageView", "(no path)")
        track("page_view", properties)
    }

    fun pageView(path: String, properties: Map<String, Any?> = emptyMap()) {
        // A repeat of the previous path is skipped, so calling this twice in a row with the same
        // path records one view.
        if (path == lastPagePath) return
        lastPagePath = path
        log("pageView", path)
        track(
            "page_view",
            properties + mapOf("__path" to path)
        )
    }

    // Screens share the path dedupe with pageView, so a screen name equal to the previous page
    // path is skipped.
    fun trackScreen(name: String, properties: Map<String, Any?> = emptyMap()) {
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
        // Later puts win: payload properties, then fixed fields, then caller properties. Null
        // optional fields are left out.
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
        val remaining = synchronized(stateLock) {
            // Amounts are stored as Double, so a Long amount beyond 2^53 can lose precision.
            pendingRevenues.add(PendingRevenueEntry(amount.toDouble(), properties))
            pendingRevenues.toList()
        }
        persistRevenues(remaining)
    }

    /**
     * Flush any queued pending revenue entries as revenue events.
     */
    fun flushRevenue() {
        // The list is emptied under the lock, so each entry is replayed at most once even when
        // flushes overlap.
        val pending = synchronized(stateLock) {
            log("flushRevenue", "${pendingRevenues.size} entries")
            val snapshot = pendingRevenues.toList()
            pendingRevenues.clear()
            snapshot
        }
        // Storage is cleared before the revenue events are sent.
        persistRevenues(emptyList())
        pending.forEach { revenue(it.amount, it.properties) }
    }

    /**
     * Clear all locally queued pending revenue entries.
     */
    fun clearRevenue() {
        log("clearRevenue")
        synchronized(stateLock) {
            pendingRevenues.clear()
        }
        persistRevenues(emptyList())
    }
}
