package app.pritatix.sdk

import java.net.URL
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

open class PritaTix private constructor(
    private val opts: PritaTixOptions,
    request: HttpClientLike,
) {
    /**
     * Volatile because flushQueuedEvents reads it on IO threads without taking stateLock.
     */
    @Volatile private var profileId: String? = null
    private val stateLock = Any()

    /**
     * Guarded by stateLock. It is only touched inside synchronized(stateLock).
     */
    private val eventQueue = ArrayDeque<TrackHandlerPayload>()

    private val batchJson = Json {
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    private val trackRequestUrl: URL = URL("${opts.host.trimEnd('/')}/track")
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    private val api: Api

    // Sends one payload to the track endpoint; returns true when it was filtered out or got a response.
    private suspend fun dispatchPayload(payload: TrackHandlerPayload, timestamp: String? = null): Boolean {
        // Session heartbeats skip the shouldCaptureRequest filter, so the filter cannot stop them.
        if (!isSessionHeartbeatPayload(payload)) {
            val shouldCaptureRequest = opts.shouldCaptureRequest
            if (shouldCaptureRequest != null && !shouldCaptureRequest(trackRequestUrl, payload)) {
                log("request filtered by shouldCaptureRequest", trackRequestUrl, payload.type)
                return true
            }
        }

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
                TrackApiRequest(type = "identify", payload = payload.payload, timestamp = timestamp),
                TrackApiRequest.serializer(IdentifyPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
            is TrackHandlerPayload.Increment -> api.fetchWithRetry(
                "/track",
                TrackApiRequest(type = "increment", payload = payload.payload, timestamp = timestamp),
                TrackApiRequest.serializer(IncrementPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
            is TrackHandlerPayload.Decrement -> api.fetchWithRetry(
                "/track",
                TrackApiRequest(type = "decrement", payload = payload.payload, timestamp = timestamp),
                TrackApiRequest.serializer(DecrementPayload.serializer()),
                TrackResponse.serializer(),
                "POST",
                0,
            )
        }

        if (response != null) {
            val sessionId = response.sessionId
            if (sessionId != null) {
                // Session state changes only when the response carries a sessionId.
                onSessionId(sessionId, response.estimatedSessionTtlMs, response.estimatedSessionExpiresAt)
            }
        }

        return response != null
    }

    private fun buildTrackApiRequest(
        type: String,
        payload: TrackPayload,
        timestamp: String? = null,
    ): JsonObject {
        return buildJsonObject {
            put("type", type)
            // Encoded with batchJson, so fields at their default and null fields are left out.
            put("payload", batchJson.encodeToJsonElement(TrackPayload.serializer(), payload))
            if (timestamp != null) {
                put("__timestamp", timestamp)
            }
            // The key is added only when the configured timeout normalizes to a non-null value.
            sdkSessionTimeoutInMin()?.let { put("__maxSessionTimeoutInMin", it) }
        }
    }

    private fun sdkSessionTimeoutInMin(): Int? {
        return normalizeSessionTimeoutInMin(opts.maxSessionTimeoutInMin)
    }

    private fun flush() {
        // Returns at once; the queue is drained on an IO coroutine.
        scope.launch {
            flushQueuedEvents()
        }
    }

    private suspend fun flushQueuedEvents() {
        // Take a snapshot and clear it under the lock, then send outside it. Events queued while
        // sending stay for the next flush.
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

            // A null from applyCollectionRules drops only this event. return@forEach moves on to
            // the next one.
            val payloadToSend = applyCollectionRules(payloadWithProfile) ?: return@forEach
            if (opts.batchEnable) {
                enqueueBatch(payloadToSend)
            } else {
                dispatchPayload(payloadToSend)
            }
        }

        // The batch is flushed once after the loop, and only when this pass took events from the
        // queue.
        if (opts.batchEnable && pending.isNotEmpty()) {
            flushBatchInternal()
        }
    }

}
