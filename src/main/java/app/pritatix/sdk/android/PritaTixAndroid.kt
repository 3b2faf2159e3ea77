package app.pritatix.sdk.android

import android.os.Bundle
import android.view.View

/**
 * Values can be null; the map holds every key in the bundle.
 */
internal fun Bundle.toMap(): Map<String, Any?> {
    return keySet().associateWith { key -> get(key) }
}

/**
 * Tags this view with [eventName] and [properties] and attaches view tracking;
 * [onClick], if given, is passed along as the click listener.
 */
fun View.faTrack(
    analytics: PritaTixAndroid,
    eventName: String,
    properties: Map<String, Any> = emptyMap(),
    onClick: ((View) -> Unit)? = null
) {
    // This overwrites any tag the view already had.
    tag = FaTrackTag(eventName, properties)
    analytics.attachViewTracking(this, onClick?.let { callback ->
        View.OnClickListener { callback(it) }
    })
}
