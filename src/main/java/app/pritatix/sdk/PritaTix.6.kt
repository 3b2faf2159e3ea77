package app.pritatix.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// This file is an excerpt of the PritaTix class: it holds the remote config fetch, the
// session id and expiry handling, SDK config refresh and restore, and the send path.
// Members used here but declared in other parts of the class:
//   companion object with normalizeSessionTimeoutInMin
//   fun refreshCapturedVariants()
//   fun removeSessionAssignments()
//   fun applyCollectionRules(payload: TrackHandlerPayload): TrackHandlerPayload?
//   fun stopSessionHeartbeat()
//   fun scheduleSessionHeartbeat()
//   fun dispatch(payload: TrackHandlerPayload)
//   fun isSessionHeartbeatPayload(payload: TrackHandlerPayload): Boolean
//   fun flush()
//   fun deserializeFromBatchEnvelope(obj: JsonObject): BatchQueueItem?
//   fun enqueueBatch(payload: TrackHandlerPayload)
//   fun scheduleBatchFlush()
//   fun log(vararg args: Any?)
//   fun getAutoRemoteConfigContext(): RemoteConfigContext
//   fun buildRemoteConfigQuery(context: RemoteConfigContext): Map<String, String>
//   fun normalizeSessionExpiryFromResponse(estimatedTtlMs: Long?, estimatedExpiresAt: Long?): Long
//   fun normalizeRestoredSessionExpiresAt(expiresAt: Long?): Long
//   class BatchQueueItem
//   class PersistedSdkConfigSnapshot
// batchJson, deferUntilIdentifyEnabled, sessionTimeoutMs, scope and api are set up in the
// class's init block.
open class PritaTix(val opts: PritaTixOptions) {

    @Volatile
    private var profileId: String? = null
    @Volatile
    private var profileProperties: Map<String, Any?>? = null
    @Volatile
    private var sessionProperties: Map<String, Any?>? = null
    @Volatile
    private var currentSessionId: String? = null
    @Volatile
    private var sessionIdExpiresAt: Long = 0L
    private val capturedAssignments: LinkedHashMap<String, ExperimentAssignmentResponse> = LinkedHashMap()
    @Volatile
    private var lastAutoSessionKey: String? = null
    private val stateLock = Any()
    private val eventQueue = ArrayDeque<TrackHandlerPayload>()
    private val batchQueue = ArrayDeque<BatchQueueItem>()
    private val batchJson: Json
    private val pendingRevenues: MutableList<PendingRevenueEntry> = mutableListOf()
    @Volatile
    private var deferUntilIdentifyEnabled: Boolean
    @Volatile
    private var sdkCollectionConfig: SdkCollectionConfig? = null
    @Volatile
    private var sdkConfigSettled: Boolean = false
    @Volatile
    private var sdkConfigExpiresAtMs: Long = 0L
    @Volatile
    private var sessionTimeoutMs: Long
    @Volatile
    private var sdkConfigJob: Job? = null
    @Volatile
    private var sessionHeartbeatActive: Boolean = false
    private val scope: CoroutineScope
    internal val api: Api

    /** Fetches remote config parameters for the automatic context merged with [context]. */
    open suspend fun fetchRemoteConfig(context: RemoteConfigContext = RemoteConfigContext()): RemoteConfigSnapshot {
        val mergedContext = getAutoRemoteConfigContext().merge(context)
        val response = api.fetchGetWithRetry(
            "/remote-config",
            buildRemoteConfigQuery(mergedContext),
            RemoteConfigResponse.serializer(),
            0
        )
        // A null response, for example after retries fail, yields an empty snapshot instead of an
        // error.
        return RemoteConfigSnapshot(response?.parameters ?: emptyMap())
    }

    /**
     * Re-fetches sdk-config and replaces the collection config. Reuses the in-flight fetch if one
     * is already running.
     *
     * No-op when collectionConfig is disabled.
     */
    fun refreshSdkConfig() {
        if (!opts.collectionConfig) return
        startSdkConfigRefresh()
    }

    /** Completed/running job enables awaiting; a running job reuses the in-flight fetch. */
    protected fun startSdkConfigRefresh(): Job = synchronized(stateLock) {
        val existing = sdkConfigJob
        // The check and the assignment of sdkConfigJob share stateLock, so concurrent callers get
        // the same running job.
        if (existing != null && existing.isActive) return@synchronized existing
        val job = scope.launch {
            val result = api.fetchGetWithRetry(
                "/sdk-config",
                buildRemoteConfigQuery(getAutoRemoteConfigContext()),
                SdkConfigResponse.serializer(),
                0
            )
            if (result != null) {
                sdkCollectionConfig = result.collection
                if (result.maxSessionTimeoutInMin != null) {
                    // The server value is used only if it is positive and the caller gave no
                    // timeout that normalizes to a value. For example, 30 becomes 1_800_000 ms.
                    val value = result.maxSessionTimeoutInMin.takeIf { it > 0 && normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin) == null }
                    if (value != null) applySessionTimeoutMs(value * 60_000L)
                }
                val now = System.currentTimeMillis()
                // A missing TTL defaults to 300 seconds, and a TTL under one second is raised to
                // one. For example, null gives 300_000 ms and 0 gives 1_000 ms.
                val ttlSec = (result.ttlSec ?: 300).coerceAtLeast(1) * 1000L
                sdkConfigExpiresAtMs = now + ttlSec
                persistSdkConfigSnapshot()
            } else {
                // A failed fetch still sets an expiry 30 seconds ahead and marks the config
                // settled, so anyone awaiting the job is released.
                sdkConfigExpiresAtMs = System.currentTimeMillis() + 30_000L
            }
            sdkConfigSettled = true
        }
        sdkConfigJob = job
        job
    }

    val session: SessionInfo? get() {
        val id = currentSessionId ?: return null
        // Reading the session clears an expired id and fires the expiry hook. A getter call can
        // therefore change state.
        if (System.currentTimeMillis() >= sessionIdExpiresAt) {
            currentSessionId = null
            sessionIdExpiresAt = 0
            lastAutoSessionKey = null
            removeSessionAssignments()
            onSessionIdExpired()
            return null
        }
        // The remaining time is clamped at 0 because the clock may pass the expiry between the
        // check and this line.
        return SessionInfo(id, sessionIdExpiresAt, maxOf(0, sessionIdExpiresAt - System.currentTimeMillis()))
    }
    val sessionId: String? get() = session?.id

    /** Records a session id from the server; refreshes captured variants when the id changes. */
    protected open fun onSessionId(id: String, estimatedTtlMs: Long? = null, estimatedExpiresAt: Long? = null) {
        currentSessionId = id
        sessionIdExpiresAt = normalizeSessionExpiryFromResponse(estimatedTtlMs, estimatedExpiresAt)
        notifySessionUpdated()
        // Captured variants are refreshed only when the id differs from the last one seen, not on
        // every TTL update.
        if (lastAutoSessionKey != id) {
            lastAutoSessionKey = id
            refreshCapturedVariants()
        }
    }

    // Restores a persisted session with an absolute epoch expiry; captured variants are not refreshed.
    protected fun restoreSessionId(id: String, expiresAt: Long) {
        currentSessionId = id
        sessionIdExpiresAt = normalizeRestoredSessionExpiresAt(expiresAt)
        // Setting the key here means a later onSessionId with the same id does not refresh
        // captured variants.
        lastAutoSessionKey = id
        notifySessionUpdated()
    }

    protected open fun onSessionIdExpired() {}

    private fun notifySessionUpdated() {
        val callback = opts.onSessionUpdated ?: return
        val currentId = currentSessionId ?: return
        // Exceptions from the user callback are logged and swallowed, so they never reach the
        // session update path.
        try {
            callback(SessionInfo(currentId, sessionIdExpiresAt, maxOf(0, sessionIdExpiresAt - System.currentTimeMillis())))
        } catch (error: Throwable) {
            val message = error.message ?: error::class.simpleName
            log("onSessionUpdated callback failed", message)
        }
    }

    fun setSessionProperties(properties: Map<String, Any?>) {
        sessionProperties = properties
    }

    /** Resets profile and session state, stops the session heartbeat and empties the persisted batch queue. */
    open fun clear() {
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
        // Writing an empty JSON list means a later restorePersistedBatchQueue finds nothing to
        // restore.
        persistBatchQueue("[]")
    }

    /** Unblocks deferUntilIdentify and flushes the queue. */
    fun ready() {
        // The gate is lifted before flush so the flushed events are not deferred again.
        deferUntilIdentifyEnabled = false
        flush()
    }

    /** Loads pending revenues persisted by a previous process. */
    protected open fun loadPersistedRevenues(): List<PendingRevenueEntry> = emptyList()

    protected open fun persistRevenues(revenues: List<PendingRevenueEntry>) {}

    /** Replaces the pending revenues with the persisted ones. */
    protected fun restorePersistedRevenues() {
        synchronized(stateLock) {
            // The persisted revenues replace the in-memory ones rather than being appended to
            // them.
            pendingRevenues.clear()
            pendingRevenues.addAll(loadPersistedRevenues())
        }
    }

    /** Storage hooks for the batch queue; the base class keeps nothing. */
    protected open fun loadPersistedBatchQueue(): String? = null

    protected open fun persistBatchQueue(json: String) {}

    /** Storage hooks for the SDK config snapshot as JSON; the base class keeps nothing. */
    protected open fun loadPersistedSdkConfig(): String? = null

    protected open fun persistSdkConfig(json: String) {}

    protected fun restorePersistedSdkConfig() {
        val json = loadPersistedSdkConfig() ?: return
        // An unreadable snapshot is ignored and the current config is kept.
        val snapshot = runCatching {
            batchJson.decodeFromString(PersistedSdkConfigSnapshot.serializer(), json)
        }.getOrNull() ?: return
        sdkCollectionConfig = snapshot.collection
        if (snapshot.maxSessionTimeoutInMin != null) {
            val value = snapshot.maxSessionTimeoutInMin.takeIf { it > 0 && normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin) == null }
            if (value != null) applySessionTimeoutMs(value * 60_000L)
        }
        // The stored expiry is an absolute epoch time and may already be in the past after a
        // restore.
        sdkConfigExpiresAtMs = snapshot.expiresAtMs
        sdkConfigSettled = true
    }

    private fun applySessionTimeoutMs(nextSessionTimeoutMs: Long) {
        // Only the rescheduling decision is made under stateLock. scheduleSessionHeartbeat runs
        // after the lock is released.
        val shouldRescheduleHeartbeat = synchronized(stateLock) {
            val changed = sessionTimeoutMs != nextSessionTimeoutMs
            sessionTimeoutMs = nextSessionTimeoutMs
            // A reschedule happens only when a heartbeat is running and the timeout actually
            // changed.
            sessionHeartbeatActive && changed
        }
        if (shouldRescheduleHeartbeat) {
            scheduleSessionHeartbeat()
        }
    }

    private fun persistSdkConfigSnapshot() {
        val snapshot = PersistedSdkConfigSnapshot(
            collection = sdkCollectionConfig,
            maxSessionTimeoutInMin = (sessionTimeoutMs / 60_000L).toInt(),
            expiresAtMs = sdkConfigExpiresAtMs,
        )
        persistSdkConfig(batchJson.encodeToString(PersistedSdkConfigSnapshot.serializer(), snapshot))
    }

    /** Puts the persisted batch items ahead of the queue when batching is enabled. */
    protected fun restorePersistedBatchQueue() {
        if (!opts.batchEnable) return
        val json = loadPersistedBatchQueue() ?: return
        try {
            val items = batchJson.decodeFromString(
                ListSerializer(JsonObject.serializer()),
                json
            )
            // Entries that fail envelope deserialization are dropped, and the rest are still
            // restored.
            val restored = items.mapNotNull { deserializeFromBatchEnvelope(it) }
            if (restored.isNotEmpty()) {
                synchronized(stateLock) {
                    // Walking the restored list backwards with addFirst keeps its original order
                    // and puts it ahead of anything already queued. For example, restored [a, b]
                    // and queue [c] give [a, b, c].
                    for (i in restored.indices.reversed()) {
                        batchQueue.addFirst(restored[i])
                    }
                }
                scheduleBatchFlush()
            }
        } catch (_: Exception) { /* ignore corrupt persisted queue */ }
    }

    private fun send(payload: TrackHandlerPayload) {
        // With the SDK disabled, every payload is dropped before any rule or hook runs.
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
            // profileId is read under the same lock as the enqueue, so the gate check and the
            // queue insert happen together.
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

        if (opts.batchEnable) {
            enqueueBatch(filtered)
        } else dispatch(filtered)
    }

}
