package app.pritatix.sdk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Batching: serializing queued items into JSON envelopes, parsing them back, stamping payloads,
// enqueueing them and scheduling the flush.
open class PritaTix private constructor(
    val opts: PritaTixOptions,
    private val http: PritaTixHttp
) {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private val stateLock = Any()

    // ---- Batch ----
    private val batchQueue = ArrayDeque<BatchQueueItem>()
    /**
     * Guarded by stateLock. A non-null, active job means a timeout flush is pending, and
     * scheduleBatchFlush relies on that to avoid starting a second timer.
     */
    private var batchFlushJob: Job? = null

    // Ignores unknown keys so unknown fields don't break parsing.
    private val batchJson = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /**
     * The SupervisorJob keeps one failing flush coroutine from cancelling the scope and every
     * later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serialises a [BatchQueueItem] into the envelope stored by [persistBatchQueue],
     * including `__maxSessionTimeoutInMin` when a session timeout is configured.
     */
    private fun serializeEnvelopeForPersist(item: BatchQueueItem): JsonObject {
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
            // When no session timeout is set, the key is left out entirely rather than written as
            // null.
            if (maxMin != null) put("__maxSessionTimeoutInMin", maxMin)
        }
    }

    private fun deserializeFromBatchEnvelope(obj: JsonObject): BatchQueueItem? {
        val type = (obj["type"] as? JsonPrimitive)?.content ?: return null
        val payload = obj["payload"] as? JsonObject ?: return null
        // A missing timestamp falls back to the restore time, not the time the event was queued.
        val timestamp = (obj["__timestamp"] as? JsonPrimitive)?.content ?: nowIso8601()
        return try {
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
            // An unrecognised type yields null, so that envelope is skipped.
            trackPayload?.let { BatchQueueItem(it, timestamp) }
        } catch (e: Exception) {
            // A malformed payload drops only this envelope and does not fail the whole restore.
            null
        }
    }

    private fun snapshotBatchQueueAsJson(): String {
        // Envelopes are built under the lock so the snapshot matches the queue at one instant. The
        // string encoding happens after the lock is released.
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
        // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
        // sharing one.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /** Generates a message ID in the form `"<epochMs>-<random hex>"`. */
    private fun generateBatchMessageId(): String {
        // The random part is below 0xFFFFFF and not zero-padded, so it has 1 to 6 hex digits. For
        // example, 0xA3 gives "a3". Uniqueness is not guaranteed.
        val rand = (Math.random() * 0xFFFFFF).toLong().toString(16)
        return "${System.currentTimeMillis()}-$rand"
    }

    /**
     * Stamps an operation with an ISO-8601 timestamp, injecting `__timestamp` and `__messageId`
     * into the properties of a [TrackHandlerPayload.Track] payload.
     */
    private fun stampPayloadForBatch(payload: TrackHandlerPayload): BatchQueueItem {
        val ts = nowIso8601()
        val stamped = when (payload) {
            is TrackHandlerPayload.Track -> {
                val props = (payload.payload.properties ?: emptyMap()).toMutableMap()
                // Caller-supplied __timestamp and __messageId are kept as given.
                if (!props.containsKey("__timestamp")) props["__timestamp"] = ts
                if (!props.containsKey("__messageId")) props["__messageId"] = generateBatchMessageId()
                payload.copy(payload = payload.payload.copy(properties = props))
            }

            else -> payload  // identify/increment/decrement: no properties to stamp
        }
        // The item timestamp is always the enqueue time, even when the properties carry an older
        // __timestamp.
        return BatchQueueItem(stamped, ts)
    }

    /**
     * Serialises a [BatchQueueItem] to a [JsonObject] for a batch request.
     *
     * Unlike [serializeEnvelopeForPersist], this excludes `__maxSessionTimeoutInMin`.
     */
    private fun serializeToBatchItem(item: BatchQueueItem): JsonObject {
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
        val stamped = stampPayloadForBatch(payload)
        // For example, a batchSize of 0 becomes 1, and 500 becomes 100.
        val batchSize = opts.batchSize.coerceIn(1, 100)
        val shouldFlushNow = synchronized(stateLock) {
            batchQueue.addLast(stamped)
            // The size is checked under the same lock as the add, so two concurrent enqueues
            // cannot both miss the threshold.
            batchQueue.size >= batchSize
        }
        // The queue is persisted on every enqueue, and it happens outside the lock. The snapshot
        // may already include items added by other threads.
        persistBatchQueue(snapshotBatchQueueAsJson())
        if (shouldFlushNow) {
            // Cancel the pending timer so it does not start a second flush after this one.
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
            if (batchFlushJob?.isActive == true) return
            batchFlushJob = scope.launch {
                // The delay counts from the first enqueue that started the timer. Later enqueues
                // do not extend it.
                delay(opts.batchTimeoutMs)
                flushBatchInternal()
            }
        }
    }

}
