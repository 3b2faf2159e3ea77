/*
 * Event name and properties kept in a view's tag for click tracking.
 */
package app.pritatix.sdk.android

data class FaTrackTag(
    val eventName: String,
    val properties: Map<String, Any> = emptyMap()
)
