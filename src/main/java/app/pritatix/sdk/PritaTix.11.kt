package app.pritatix.sdk

import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable

open class PritaTix {
    private data class BatchQueueItem(
        val payload: TrackHandlerPayload,
        val timestamp: String
    )

    companion object {
        private const val MIN_SESSION_TIMEOUT_MIN = 1
        private const val MAX_SESSION_TIMEOUT_MIN = 1440

        @Volatile private var instance: PritaTix? = null

        /**
         * Initialize the SDK. Must be called before [getInstance].
         * Subsequent calls return the existing instance.
         */
        fun init(options: PritaTixOptions): PritaTix {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check stops two racing callers from each building an instance. Later options are
            // ignored.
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
         * Null stays null, meaning no override; otherwise 0 becomes 1 and 2000 becomes 1440
         * minutes.
         */
        private fun normalizeSessionTimeoutInMin(value: Int?): Int? =
            value?.coerceIn(MIN_SESSION_TIMEOUT_MIN, MAX_SESSION_TIMEOUT_MIN)
    }

    private val stateLock = Any()
    @Volatile
    private var sessionInitJob: Job? = null
    private var afterSessionInitJob: Job? = null
    @Volatile
    private var sessionTimeoutMs: Long

    /**
     * Resolves the session expiry from a server response: a positive TTL wins, then a
     * future absolute expiry, otherwise the local session timeout from now.
     */
    protected fun normalizeSessionExpiryFromResponse(
        estimatedTtlMs: Long? = null,
        estimatedExpiresAt: Long? = null
    ): Long {
        // A zero or negative TTL counts as absent and falls through to the absolute expiry.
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
        if (expiresAt != null && expiresAt > 0L) {
            // An expired restored value is pushed forward from the old expiry, not from now, so it
            // can still be past: expired 40 min ago with a 30 min timeout gives 10 min ago.
            return if (expiresAt > System.currentTimeMillis()) expiresAt
            else expiresAt + sessionTimeoutMs
        }
        return System.currentTimeMillis() + sessionTimeoutMs
    }

    @Serializable
    private data class PersistedSdkConfigSnapshot(
        val collection: SdkCollectionConfig? = null,
        val maxSessionTimeoutInMin: Int? = null,
        val expiresAtMs: Long = 0
    )
}
