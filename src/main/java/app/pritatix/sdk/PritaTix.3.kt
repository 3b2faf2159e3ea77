package app.pritatix.sdk

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class PritaTix internal constructor(
    val opts: PritaTixOptions,
) {
    private val stateLock = Any() // simple object lock for state map
    @Volatile
    private var profileId: String? = null
    private val capturedAssignments = LinkedHashMap<String, ExperimentAssignmentResponse>()
    private val sessionInitTracked = AtomicBoolean(false)
    @Volatile
    private var sessionInitJob: Job? = null
    private var afterSessionInitJob: Job? = null
    @Volatile
    private var deferUntilIdentifyEnabled = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var lastPagePath = ""

    private fun refreshProfileAssignments() {
        scope.launch {
            if (opts.captureVariants == null) return@launch
            val assignments = autoAssignExperiments(
                AutoExperimentAssignmentOptions(modes = setOf(AutoExperimentAssignmentMode.PROFILE)),
            )
            // Snapshots are taken outside the lock and compared as experimentId:variantId strings,
            // so the callback fires only when the visible list changes.
            val before = capturedVariants.map { "${it.experimentId}:${it.variantId}" }
            synchronized(stateLock) {
                // Only PROFILE-mode entries are replaced. Entries are keyed by experimentId, so a
                // new assignment overwrites any other mode for that experiment.
                capturedAssignments.entries.removeAll { entry ->
                    entry.value.assignmentMode.toAutoMode() == AutoExperimentAssignmentMode.PROFILE
                }
                assignments.forEach { assignment ->
                    capturedAssignments[assignment.experimentId] = assignment
                }
            }
            val after = capturedVariants.map { "${it.experimentId}:${it.variantId}" }
            if (before != after) {
                opts.captureVariants?.onAssignmentsChanged?.invoke(capturedVariants)
            }
        }
    }

    private fun removeSessionAssignments() {
        val before = capturedVariants.map { "${it.experimentId}:${it.variantId}" }
        synchronized(stateLock) {
            capturedAssignments.entries.removeAll { entry ->
                entry.value.assignmentMode.toAutoMode() == AutoExperimentAssignmentMode.SESSION
            }
        }
        val after = capturedVariants.map { "${it.experimentId}:${it.variantId}" }
        if (before != after) {
            opts.captureVariants?.onAssignmentsChanged?.invoke(capturedVariants)
        }
    }

    open fun track(name: String, properties: Map<String, Any?> = emptyMap()) {
        log("track", name, properties)
        // A profileId passed in properties overrides the stored one for this event only.
        val activeProfileId = (properties["profileId"] as? String) ?: profileId
        // On key collisions, caller properties win over global properties.
        val payload = TrackHandlerPayload.Track(
            TrackPayload(
                event = name,
                properties = globalPropertiesSnapshot() + properties,
                profileId = activeProfileId,
            ),
        )
        send(payload)
        // Heartbeat events do not reschedule the heartbeat, or it would keep itself alive forever.
        if (name != "sdk_heartbeat") {
            scheduleSessionHeartbeat()
        }
    }

    protected fun trackSessionInitialized(): Job? {
        if (!opts.captureSessionOnInit || !opts.enabled) return null
        val currentProfileId = profileId
        val basePayload = TrackHandlerPayload.Track(
            TrackPayload(
                event = "sdk_initialized",
                properties = globalPropertiesSnapshot() + mapOf("__timestamp" to nowIso8601()),
                profileId = currentProfileId,
            ),
        )
        val payload = applyCollectionRules(basePayload) ?: return null
        if (opts.shouldTrack?.invoke(payload) == false) return null

        var defer = false
        val job = synchronized(stateLock) {
            // An already running session init job is handed back as is
            sessionInitJob?.let { return it }
            // The flag makes sdk_initialized go out at most once per instance. Rejections by
            // collection rules or shouldTrack return before this point, so they do not use it up.
            if (!sessionInitTracked.compareAndSet(false, true)) return@synchronized null

            // While waiting for identify with no profile yet, the payload goes through send() and
            // sessionInitJob stays null. Queued after-init blocks then run without waiting for it.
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
        // The field is cleared only if it still holds this job, so later joins never wait on a
        // finished job.
        job.invokeOnCompletion {
            synchronized(stateLock) {
                if (sessionInitJob === job) sessionInitJob = null
            }
        }
        return job
    }

    internal fun trackAfterSessionInit(name: String, properties: Map<String, Any?> = emptyMap()) {
        if (opts.captureSessionOnInit && opts.enabled) {
            enqueueAfterSessionInit { track(name, properties) }
            return
        }
        track(name, properties)
    }

    internal fun pageViewAfterSessionInit(path: String, properties: Map<String, Any?> = emptyMap()) {
        // A repeat of the previous path is dropped.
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
        val job = synchronized(stateLock) {
            val previous = afterSessionInitJob
            scope.launch {
                // Waiting on the previous block first keeps queued events in enqueue order.
                previous?.join()
                sessionInitJob?.join()
                block()
            }.also { afterSessionInitJob = it }
        }
        job.invokeOnCompletion {
            synchronized(stateLock) {
                if (afterSessionInitJob === job) afterSessionInitJob = null
            }
        }
    }

    // Polls for a session id up to 50 times, 100 ms apart
    internal suspend fun waitForSessionIdAfterInit() {
        // This gives up silently after about 5 s (50 × 100 ms).
        repeat(50) {
            if (sessionId != null) return
            delay(100)
        }
    }

}
