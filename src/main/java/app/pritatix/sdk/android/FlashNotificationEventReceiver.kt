/*
 * Records user interactions with SDK-rendered notifications and, for opens and action clicks, then
 * launches the intent the notification carries. onReceive reads values from the broadcast intent,
 * rebuilds a payload from them, adds the current app state and makes one blocking tracking call
 * chosen by the intent action, all on a worker thread. Broadcasts with an unmatched action are
 * ignored.
 */
package app.pritatix.sdk.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.pritatix.sdk.FlashNotificationEvent
import app.pritatix.sdk.FlashNotificationPayload
import kotlin.concurrent.thread

/**
 * Receiver used by Flash-rendered notification interactions.
 */
class FlashNotificationEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while the blocking tracking call runs on a background
        // thread, off the main thread. The finally block must finish it on every path, including
        // the early returns.
        val pendingResult = goAsync()
        thread { try {
            // A failure to get the SDK instance counts as no instance, so the broadcast ends
            // without tracking anything.
            val instance = runCatching { PritaTixAndroid.getInstance() }.getOrNull()
                ?: return@thread

            val values = FlashNotificationSupport.valuesFromIntent(intent)
            // If the intent's values cannot form a payload, handling stops and nothing is tracked
            // or launched.
            val payload: FlashNotificationPayload = FlashNotificationSupport.payloadFromValues(values) ?: return@thread
            val appState = FlashNotificationSupport.appState(context)

            when (intent.action) {
                FlashNotificationSupport.ACTION_OPENED -> {
                    instance.trackNotificationEventBlocking(
                        FlashNotificationEvent.OPENED,
                        payload,
                        "android_notification_receiver",
                        appState,
                        FlashNotificationSupport.isLikelyColdStart(context),
                    )
                    // The launch runs only after the blocking track call returns, so the event is
                    // recorded before the target opens.
                    FlashNotificationSupport.launchTrackedIntent(context, intent)
                }

                FlashNotificationSupport.ACTION_ACTION_CLICKED -> {
                    instance.trackNotificationEventBlocking(
                        FlashNotificationEvent.ACTION_CLICKED,
                        payload,
                        "android_notification_receiver",
                        appState,
                        FlashNotificationSupport.isLikelyColdStart(context),
                    )
                    FlashNotificationSupport.launchTrackedIntent(context, intent)
                }

                FlashNotificationSupport.ACTION_DISMISSED -> {
                    // Dismissals pass no cold-start flag and launch nothing.
                    instance.trackNotificationEventBlocking(
                        FlashNotificationEvent.DISMISSED,
                        payload,
                        "android_notification_receiver",
                        appState,
                    )
                }
            }
        } finally {
            pendingResult.finish()
        } }
    }
}
