package app.pritatix.sdk

import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PritaTix(
    private val opts: PritaTixOptions,
    @Volatile private var profileId: String?,
    @Volatile private var profileProperties: Map<String, Any?>?,
    @Volatile private var sessionProperties: Map<String, Any?>?,
    private val assignExperimentRequestUrl: URL,
    private val autoAssignExperimentsRequestUrl: URL,
    private val scope: CoroutineScope,
    private val api: Api,
) {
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

        // Blank overrides count as absent. A blank stored device id becomes null, so the request
        // never sends an empty deviceId.
        val resolvedUserId = options.userId?.takeIf { it.isNotBlank() } ?: profileId
        val resolvedDeviceId =
            options.deviceId?.takeIf { it.isNotBlank() }
                ?: fetchDeviceId().takeIf { it.isNotBlank() }

        val props =
            if (options.includeInternalProperties) {
                // Map `+` lets keys on the right win, so caller properties override global
                // properties with the same key.
                globalPropertiesSnapshot() + (options.properties ?: emptyMap())
            } else {
                // Without internal properties, props is null when the caller gave none.
                options.properties
            }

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

        // This map is what `shouldCaptureRequest` sees. Null values are left out rather than
        // stored as null entries. userId travels on the TrackPayload instead.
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
            userId = resolvedUserId,
        )
        val requestPayload = TrackHandlerPayload.Track(payload)
        val shouldCapture = opts.shouldCaptureRequest
        // The filter runs after logging and before any network call. A rejection returns null, the
        // same as a disabled SDK.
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
        if (!opts.enabled) return emptyList()

        val modes = options.modes
        // profileId is volatile, so it is read once here so that body and filter payload carry the
        // same user id.
        val resolvedUserId = profileId
        val resolvedDeviceId = fetchDeviceId().takeIf { it.isNotBlank() }

        val props = if (options.includeInternalProperties) globalPropertiesSnapshot() else null

        val body = AutoExperimentAssignmentRequest(
            modes = modes?.toList(),
            userId = resolvedUserId,
            deviceId = resolvedDeviceId,
            sessionId = getSessionId(),
            profile = profileProperties,
            sessionProperties = sessionProperties,
            properties = props,
        )

        log("autoAssignExperiments", body)

        val requestProps = buildMap<String, Any?> {
            // Locale.ROOT keeps mode names the same on every device locale. A Turkish locale would
            // otherwise change how "I" lowercases.
            modes?.let { put("modes", it.map { m -> m.name.lowercase(Locale.ROOT) }) }
            resolvedDeviceId?.let { put("deviceId", it) }
            getSessionId()?.let { put("sessionId", it) }
            profileProperties?.let { put("profile", it) }
            sessionProperties?.let { put("sessionProperties", it) }
            props?.let { put("properties", it) }
        }
        val payload = TrackPayload(
            name = "__experiments_auto_assign",
            properties = requestProps,
            userId = resolvedUserId,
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
        // A null response and a response without assignments both come back as an empty list.
        return response?.assignments ?: emptyList()
    }

    /** Fire-and-forget variant of [assignExperiment]; the result is delivered on [callbackDispatcher]. */
    fun assignExperimentAsync(
        experimentId: String,
        options: ExperimentAssignmentOptions = ExperimentAssignmentOptions(),
        callbackDispatcher: kotlinx.coroutines.CoroutineDispatcher = Dispatchers.Default,
        onResult: (ExperimentAssignmentResponse?) -> Unit,
    ) {
        // The work runs in `scope`. If that scope is cancelled first, onResult is never called.
        scope.launch {
            val result = assignExperiment(experimentId, options)
            // A null result covers a disabled SDK, a filtered request, and a null fetch result
            // alike.
            withContext(callbackDispatcher) { onResult(result) }
        }
    }

    /** Read the device id held in the global properties (empty if absent). */
    open fun fetchDeviceId(): String =
        (globalPropertiesSnapshot()["__deviceId"] as? String) ?: ""

    // ---------------------------------------------------------------------
    // Remote configs
    // ---------------------------------------------------------------------

    open suspend fun fetchRemoteConfig(
        context: RemoteConfigContext = RemoteConfigContext(),
    ): RemoteConfigSnapshot? = fetchRemoteConfigImpl(context)
}
