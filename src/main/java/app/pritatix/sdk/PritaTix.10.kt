package app.pritatix.sdk

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * This file holds one section of the PritaTix class: the batch flush loop,
 * the remote configuration context and the remote configuration query builder.
 * Members used here but declared in other sections of the class:
 *
 *   fun fetchDeviceId(): String
 *   val sessionId: String?
 *   fun onSessionId(id: String, estimatedTtlMs: Long?, estimatedExpiresAt: Long?)
 *   fun persistBatchQueue(json: String)
 *   suspend fun dispatchPayload(payload: TrackHandlerPayload, timestamp: String): Boolean
 *   fun snapshotBatchQueueAsJson(): String
 *   fun serializeToBatchItem(item: BatchQueueItem): JsonObject
 *   fun scheduleBatchFlush()
 *   private fun addToQuery(query: LinkedHashMap<String, String>, key: String, value: String?)
 *   private class BatchQueueItem
 */
open class PritaTix {
    private val opts: PritaTixOptions
    private val api: Api
    @Volatile private var profileId: String? = null
    @Volatile private var globalProperties: Map<String, Any> = mutableMapOf()
    private val stateLock = Any()

    // ------------------------------------------------------------------
    // Batching
    // ------------------------------------------------------------------
    private val batchQueue = ArrayDeque<BatchQueueItem>()
    private var batchFlushJob: Job? = null
    private val scope: CoroutineScope

    /**
     * Drains the queue in chunks of at most 100 until it is empty, so 250 queued items go out as
     * 100, 100, then 50.
     */
    private suspend fun flushBatchInternal() {
        while (true) {
            val batch = synchronized(stateLock) {
                if (batchQueue.isEmpty()) {
                    batchFlushJob = null
                    // This return leaves the whole function, not just the lock block, which ends
                    // the loop once nothing is queued.
                    return
                }
                val size = minOf(batchQueue.size, 100)
                val chunk = mutableListOf<BatchQueueItem>()
                repeat(size) {
                    chunk.add(batchQueue.removeFirst())
                }
                // Cleared as soon as the last chunk is taken, so batchFlushJob is already null
                // while that chunk is still being sent.
                if (batchQueue.isEmpty()) batchFlushJob = null
                chunk
            }

            val body = TrackBatchRequest(items = batch.map { serializeToBatchItem(it) })

            val result = api.fetchWithRetry(
                "/track/batch",
                body,
                TrackBatchRequest.serializer(),
                TrackBatchResponse.serializer(),
                "POST",
                0,
            )

            // A null result means the batch call failed. Each item is then sent on its own so that
            // one bad item cannot hold back the rest.
            if (result == null) {
                // Batch request failed. Dispatch each item individually and re-queue the ones that fail.
                val failed = mutableListOf<BatchQueueItem>()
                for (item in batch) {
                    val ok = dispatchPayload(item.payload, item.timestamp)
                    if (!ok) failed.add(item)
                }
                if (failed.isNotEmpty()) {
                    synchronized(stateLock) {
                        // Reversing before addFirst keeps the original order at the head of the
                        // queue. Failed [a, b] gives a, b, then whatever was queued meanwhile.
                        failed.reversed().forEach { batchQueue.addFirst(it) } // re-enqueue at front
                        batchFlushJob = null
                    }
                    persistBatchQueue(snapshotBatchQueueAsJson())
                    scheduleBatchFlush() // retry soon
                    // Stops the loop here so failed items are not retried at once in a tight
                    // cycle.
                    return
                }
            } else {
                // Top-level session fields win. Otherwise the first item result that has the field
                // is used, and each field is picked on its own, so values may come from different
                // items.
                val sessionId = result.sessionId ?: result.results?.firstNotNullOfOrNull { it.sessionId }
                val estimatedTtlMs = result.estimatedSessionTtlMs ?: result.results?.firstNotNullOfOrNull { it.estimatedSessionTtlMs }
                val estimatedExpiresAt = result.estimatedSessionExpiresAt ?: result.results?.firstNotNullOfOrNull { it.estimatedSessionExpiresAt }
                if (sessionId != null) onSessionId(sessionId, estimatedTtlMs, estimatedExpiresAt)
            }
            // Saves the queue after every chunk, so the stored copy never keeps items that were
            // already sent.
            persistBatchQueue(snapshotBatchQueueAsJson())
        }
    }

    fun flushBatch() {
        // Each call starts its own loop, but chunks are removed under stateLock, so no item is
        // taken twice.
        scope.launch { flushBatchInternal() }
    }

    protected fun log(vararg args: Any?) {
        if (opts.verbose) {
            println("[PritaTix.app] ${args.joinToString(" ")}")
        }
    }

    private fun globalPropertiesSnapshot(): Map<String, Any> = synchronized(stateLock) {
        globalProperties
    }

    // ------------------------------------------------------------------
    // Remote config
    // ------------------------------------------------------------------
    protected open fun getAutoRemoteConfigContext(): RemoteConfigContext {
        val locale = Locale.getDefault()
        val resolvedProfileId = profileId
        // The seed falls back from profile to session to device id. A blank device id leaves the
        // seed null.
        val resolvedRandomSeed = resolvedProfileId ?: sessionId ?: fetchDeviceId().takeIf { it.isNotBlank() }
        val platform = opts.platform
        val appVersion = opts.appVersion
        val buildNumber = opts.buildNumber
        val language = opts.language ?: locale.toLanguageTag().takeIf { it.isNotBlank() }
        val country = opts.country ?: locale.country.takeIf { it.isNotBlank() }
        val userProperties = getRemoteConfigUserProperties()
        return RemoteConfigContext(
            platform = platform,
            appVersion = appVersion,
            buildNumber = buildNumber,
            language = language,
            country = country,
            profileId = resolvedProfileId,
            sessionId = sessionId,
            randomSeed = resolvedRandomSeed,
            userProperties = userProperties,
        )
    }

    private fun getRemoteConfigUserProperties(): Map<String, Any> {
        val userProperties = globalPropertiesSnapshot().filterValues { value ->
            value is String || value is Number || value is Boolean
        }
        return userProperties
    }

    private fun buildRemoteConfigQuery(context: RemoteConfigContext): Map<String, String> {
        // LinkedHashMap keeps the parameters in the order they are added.
        val query = LinkedHashMap<String, String>()
        addToQuery(query, "platform", context.platform)
        addToQuery(query, "appVersion", context.appVersion)
        addToQuery(query, "buildNumber", context.buildNumber)
        addToQuery(query, "language", context.language)
        addToQuery(query, "country", context.country)
        addToQuery(query, "profileId", context.profileId)
        addToQuery(query, "sessionId", context.sessionId)
        addToQuery(query, "randomSeed", context.randomSeed)
        // Filtered again because an override of getAutoRemoteConfigContext may return any values.
        // An empty result adds no userProperties key. For example, {"plan":"pro","age":30} stays
        // JSON, and the number stays a number.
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
}
