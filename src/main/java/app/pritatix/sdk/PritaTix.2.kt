package app.pritatix.sdk

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

open class PritaTix(
    val opts: PritaTixOptions
) {
    companion object {
        /**
         * 1_800_000 ms is 30 minutes.
         */
        const val DEFAULT_SESSION_TIMEOUT_MS = 1_800_000L
        private const val SDK_CONFIG_RETRY_MS = 30_000L
        private const val MAX_BATCH_ITEMS = 100
        /**
         * 1440 minutes is 24 hours.
         */
        private const val MAX_SESSION_TIMEOUT_IN_MIN = 1440

        @Volatile
        private var instance: PritaTix? = null
    }

    @Volatile
    var profileId: String? = null
        private set
    @Volatile
    private var profileProperties: Map<String, Any>? = null
    @Volatile
    private var sessionProperties: Map<String, Any>? = null
    @Volatile
    private var currentSessionId: String? = null
    @Volatile
    private var sessionIdExpiresAt: Long = 0L
    @Volatile
    private var globalProperties: Map<String, Any> = emptyMap()
    /**
     * LinkedHashMap is not thread-safe, so every read and write goes through stateLock.
     */
    private val capturedAssignments = LinkedHashMap<String, ExperimentAssignmentResponse>()
    @Volatile
    private var lastAutoSessionKey: String? = null
    private val stateLock = Any()
    private val eventQueue = ArrayDeque<TrackHandlerPayload>()
    private val batchQueue = ArrayDeque<BatchQueueItem>()
    private var batchFlushJob: Job? = null
    private val batchJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val pendingRevenues = mutableListOf<PendingRevenueEntry>()
    /**
     * Trimming the trailing slash keeps one separator, so "base/" and "base" both give
     * "base/track". java.net.URL throws here if the endpoint is malformed.
     */
    private val trackRequestUrl = URL("${opts.endpoint.trimEnd('/')}/track")
    private val assignExperimentRequestUrl = URL("${opts.endpoint.trimEnd('/')}/experiments/assign")
    private val autoAssignExperimentsRequestUrl = URL("${opts.endpoint.trimEnd('/')}/experiments/auto-assign")
    private val sessionInitTracked = AtomicBoolean(false)
    @Volatile
    private var sessionInitJob: Job? = null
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
    private var sessionHeartbeatGeneration: Long = 0

    /** Coroutine scope for async SDK work. */
    protected val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Internal API client. */
    internal val api = run {
        val headers = mutableMapOf(
            "flash-analytics-client-id" to opts.appId,
            "flash-analytics-sdk-name" to opts.platform,
            "flash-analytics-sdk-version" to opts.version
        )
        // Optional headers are sent only when their option is non-null.
        opts.secretKey?.let { headers["flash-analytics-client-secret"] = it }
        opts.userAgent?.let { headers["User-Agent"] = it }
        Api(opts.endpoint, headers, opts.maxRetries, opts.initialRetryDelayMs)
    }

    init {
        // Config refresh starts here only when collectionConfig is on and the platform is not
        // "android".
        if (opts.collectionConfig && opts.platform != "android") {
            startSdkConfigRefresh()
        }
    }

    private var lastPagePath: String = ""

    fun setGlobalProperties(properties: Map<String, Any>) {
        synchronized(stateLock) {
            // Merges into existing properties; keys in the new map overwrite earlier values.
            globalProperties = globalProperties + properties
        }
    }

    /** Get all variants captured from experiment assignments. */
    fun getCapturedVariants(): List<ExperimentAssignmentResponse> = synchronized(stateLock) {
        capturedAssignments.values.sortedBy { it.experimentId }
    }

    /** Get all captured experiment assignments. */
    fun getAllExperiments(): List<ExperimentAssignmentResponse> = synchronized(stateLock) {
        capturedAssignments.values.sortedBy { it.experimentId }
    }

    /**
     * Listeners fire only when the set of experimentId:variantId pairs changes, so re-storing an
     * assignment with the same variant is silent. Both snapshots are sorted by experimentId, so
     * map insertion order never counts as a change.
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
        // Served from the cache when present; otherwise the result is fetched and stored. A null
        // result is not stored, so the next call asks again.
        synchronized(stateLock) {
            capturedAssignments[experimentId]?.let { return it }
        }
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
        scope.launch {
            val result = getExperimentById(experimentId)
            // The result is delivered on callbackDispatcher, not on the IO scope.
            withContext(callbackDispatcher) { onResult(result) }
        }
    }

    /** Refresh all captured variants. No-op if captureVariants is not enabled. */
    protected fun refreshCapturedVariants() {
        scope.launch {
            val config = opts.captureVariants ?: return@launch
            val assignments = autoAssignExperiments()

            val previousSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            // Replaces the whole map, so experiments missing from the auto-assign response are
            // dropped, not kept from earlier.
            synchronized(stateLock) {
                capturedAssignments.clear()
                for (assignment in assignments) {
                    capturedAssignments[assignment.experimentId] = assignment
                }
            }
            val nextSignature = getCapturedVariants().map { "${it.experimentId}:${it.variantId}" }
            val changed = previousSignature != nextSignature
            if (changed) {
                config.onAssignmentsChanged?.invoke(getCapturedVariants())
            }
        }
    }

}
