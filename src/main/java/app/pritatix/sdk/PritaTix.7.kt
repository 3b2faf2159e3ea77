package app.pritatix.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

open class PritaTix(
    val opts: PritaTixOptions
) {

    @Volatile
    private var profileId: String? = null
    private val stateLock = Any()
    private val eventQueue = ArrayDeque<TrackHandlerPayload>()
    @Volatile
    private var deferUntilIdentifyEnabled = opts.deferUntilIdentify

    // SDK collection rules
    @Volatile
    private var sdkCollectionConfig: SdkCollectionConfig? = null
    @Volatile
    private var sdkConfigSettled = false
    @Volatile
    private var sdkConfigExpiresAtMs: Long = 0L
    @Volatile
    private var sessionTimeoutMs: Long = 0
    @Volatile
    private var sessionHeartbeatActive = false
    @Volatile
    private var sessionHeartbeatJob: Job? = null
    /**
     * Not volatile; only read and written while holding stateLock.
     */
    private var sessionHeartbeatGeneration: Long = 0

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun sendBlocking(payload: TrackHandlerPayload) {
        // if enabled === false ignore everything
        if (!opts.enabled) {
            return
        }

        val gatedPayload = applyCollectionRules(payload) ?: return

        // Heartbeats bypass shouldTrack so a user filter cannot silence session keepalive.
        if (!isSessionHeartbeatPayload(gatedPayload)) {
            // Apply filter if provided
            if (opts.shouldTrack?.invoke(gatedPayload) == false) {
                log("filtered by shouldTrack", gatedPayload.type)
                return
            }
        }

        // While no profileId is set, events are queued instead of being sent.
        if (deferUntilIdentifyEnabled) {
            // The profileId check and the enqueue happen under one lock, so an event cannot slip
            // into the queue after identify has drained it.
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
        
        // Blocks the calling thread until dispatch finishes, unlike sendDirect, which fires and
        // forgets.
        runBlocking {
            dispatchPayload(gatedPayload)
        }
    }

    private fun applyCollectionRules(payload: TrackHandlerPayload): TrackHandlerPayload? {
        // Only Track payloads are gated; all other payload types pass through unchanged.
        if (payload !is TrackHandlerPayload.Track) return payload

        // Apply top-level explicit rules first. These do not depend on
        // remote collection config being enabled.
        val localDecision = resolveLocalSdkCollection(
            allowEvents = opts.allowEvents,
            blockEvents = opts.blockEvents,
            blockProperties = opts.blockProperties,
            eventName = payload.payload.name,
            event = payload.payload.properties ?: emptyMap()
        )

        return when (localDecision) {
            is SdkCollectionDecision.Dropped -> {
                log("event dropped by SDK collection rules", payload.payload.name, localDecision.reason)
                null
            }
            is SdkCollectionDecision.Allowed -> {
                val localPayload = payload.copy(
                    payload = payload.payload.copy(properties = localDecision.properties)
                )

                // An expired config only triggers a refresh. This event is still judged by the
                // current config. An expiry of 0 never triggers a refresh.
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
                    rules = sdkCollectionConfig,
                    eventName = localPayload.payload.name,
                    appId = opts.appId,
                    properties = localPayload.payload.properties ?: emptyMap(),
                    remoteConfigContext = getAutoRemoteConfigContext()
                )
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

    internal fun startSessionHeartbeat() {
        synchronized(stateLock) {
            sessionHeartbeatActive = true
        }
        scheduleSessionHeartbeat()
    }

    internal fun stopSessionHeartbeat() {
        synchronized(stateLock) {
            sessionHeartbeatActive = false
            // Bumping the generation invalidates a job already past its delay, which cancel alone
            // may not stop.
            sessionHeartbeatGeneration += 1
            sessionHeartbeatJob?.cancel()
            sessionHeartbeatJob = null
        }
    }

    private fun scheduleSessionHeartbeat() {
        val generation: Long
        synchronized(stateLock) {
            if (!sessionHeartbeatActive || !opts.enabled) return
            sessionHeartbeatGeneration += 1
            generation = sessionHeartbeatGeneration
            sessionHeartbeatJob?.cancel()
            sessionHeartbeatJob = scope.launch {
                delay(sessionHeartbeatIntervalMs)
                // The generation check makes a job that was replaced or stopped during its delay
                // send nothing, even if its cancellation has not taken effect yet.
                val shouldSend = synchronized(stateLock) {
                    sessionHeartbeatActive && opts.enabled && sessionHeartbeatGeneration == generation
                }
                if (!shouldSend) return@launch

                // The heartbeat goes through sendDirect, so it is never queued by
                // deferUntilIdentify but is still subject to collection rules.
                sendSessionHeartbeat()
                scheduleSessionHeartbeat()
            }
        }
    }

    private fun sendSessionHeartbeat() {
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
     * Clamped to at least 5 s, otherwise 80% of the timeout or 5 s below it, whichever is smaller.
     * With a 30_000 ms timeout: min(24_000, 25_000) = 24_000 ms. With a timeout of 0 the result is
     * the 5_000 ms floor.
     */
    private val sessionHeartbeatIntervalMs: Long
        get() = maxOf(
            5_000L,
            minOf(
                (sessionTimeoutMs * 0.8).toLong(),
                maxOf(5_000L, sessionTimeoutMs - 5_000L)
            )
        )

    private fun dispatch(payload: TrackHandlerPayload) {
        scope.launch {
            dispatchPayload(payload)
        }
    }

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

}
