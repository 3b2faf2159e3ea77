package app.pritatix.sdk

/**
 * Sealed class with four concrete types.
 * Data classes are used for value object payloads.
 */
sealed class TrackHandlerPayload {
    /**
     * Each subclass sets a constant tag here; data class equality and copy ignore it, since it
     * sits outside the constructor.
     */
    abstract val type: String

    data class Track(
        val payload: TrackPayload,
    ) : TrackHandlerPayload() {
        override val type = "track"
    }

    data class Identify(
        val payload: IdentifyPayload,
    ) : TrackHandlerPayload() {
        override val type = "identify"
    }

    data class Increment(
        val payload: IncrementPayload,
    ) : TrackHandlerPayload() {
        override val type = "increment"
    }

    data class Decrement(
        val payload: DecrementPayload,
    ) : TrackHandlerPayload() {
        override val type = "decrement"
    }
}
