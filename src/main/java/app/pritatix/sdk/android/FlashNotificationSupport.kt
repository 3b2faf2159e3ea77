/*
 * Builds broadcast PendingIntents aimed at FlashNotificationEventReceiver, one action each for
 * opened, action clicked and dismissed, which carry a notification's values as extras and, for
 * opens and action clicks, an optional target activity name. When the broadcast arrives,
 * valuesFromIntent reads the extras back without the target key, payloadFromValues turns them into
 * a FlashNotificationPayload, and launchTrackedIntent forwards the same extras to the activity to
 * open. appState and isLikelyColdStart read process state from ActivityManager for the event
 * properties.
 */
package app.pritatix.sdk.android

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import app.pritatix.sdk.FlashNotificationPayload
import java.io.Serializable

/**
 * Notification plumbing shared by [PritaTixAndroid] and [FlashNotificationEventReceiver]: the
 * broadcast PendingIntents that carry a notification's values, reading those values back, and
 * starting the activity that a tapped notification targets.
 */
internal object FlashNotificationSupport {
    const val ACTION_OPENED = "app.pritatix.sdk.NOTIFICATION_OPENED"
    const val ACTION_ACTION_CLICKED = "app.pritatix.sdk.NOTIFICATION_ACTION_CLICKED"
    const val ACTION_DISMISSED = "app.pritatix.sdk.NOTIFICATION_DISMISSED"
    /**
     * This key is bookkeeping only: valuesFromIntent and launchTrackedIntent both remove it, so it
     * never reaches the payload or the launched activity.
     */
    private const val EXTRA_TARGET_ACTIVITY = "app.pritatix.sdk.TARGET_ACTIVITY"

    /** The notification values carried as the intent's extras. */
    fun valuesFromIntent(intent: Intent): Map<String, Any?> =
        intent.extras?.toMap().orEmpty() - EXTRA_TARGET_ACTIVITY

    /**
     * Null values are dropped before the map reaches FlashNotificationPayload.fromMap, which gets
     * a map with non-null values only.
     */
    fun payloadFromValues(values: Map<String, Any?>, fallbackNotificationId: String? = null): FlashNotificationPayload? =
        FlashNotificationPayload.fromMap(
            values.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
            fallbackNotificationId
        )

    fun appState(context: Context): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The process list can be null, and no entry may match this pid; either case falls through
        // to "background".
        val process = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
        // Only IMPORTANCE_FOREGROUND counts, so a process that is merely visible still reports
        // "background".
        return if (process?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            "foreground"
        } else {
            "background"
        }
    }

    /** True when the app has no task running, so opening the notification starts it afresh. */
    fun isLikelyColdStart(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.isNullOrEmpty()

    /** Starts the notification's target activity, else the app's launch activity, with its values. */
    fun launchTrackedIntent(context: Context, intent: Intent) {
        val target = intent.getStringExtra(EXTRA_TARGET_ACTIVITY)
        val launch = if (target != null) {
            Intent().setClassName(context, target)
        } else {
            // When there is no target and the package has no launch intent, nothing is started.
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        }
        // All extras are copied first and the target key is removed afterwards, so the activity
        // gets exactly the notification values.
        intent.extras?.let { launch.putExtras(it) }
        launch.removeExtra(EXTRA_TARGET_ACTIVITY)
        // Starting an activity from a non-activity context, such as a broadcast receiver, needs
        // FLAG_ACTIVITY_NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
    }

    fun createOpenIntent(
        context: Context,
        values: Map<String, Any?>,
        requestCode: Int,
        targetActivity: Class<*>?
    ): PendingIntent = broadcast(context, ACTION_OPENED, values, requestCode, targetActivity)

    fun createActionIntent(
        context: Context,
        values: Map<String, Any?>,
        requestCode: Int,
        targetActivity: Class<*>?
    ): PendingIntent = broadcast(context, ACTION_ACTION_CLICKED, values, requestCode, targetActivity)

    fun createDeleteIntent(context: Context, values: Map<String, Any?>, requestCode: Int): PendingIntent =
        broadcast(context, ACTION_DISMISSED, values, requestCode, null)

    private fun broadcast(
        context: Context,
        action: String,
        values: Map<String, Any?>,
        requestCode: Int,
        targetActivity: Class<*>?
    ): PendingIntent {
        val intent = Intent(context, FlashNotificationEventReceiver::class.java).setAction(action)
        // Serializable values, including Strings and the usual collection classes, are stored as
        // they are; any other value is stored as its toString, and null stays null.
        values.forEach { (key, value) -> intent.putExtra(key, value as? Serializable ?: value?.toString()) }
        targetActivity?.let { intent.putExtra(EXTRA_TARGET_ACTIVITY, it.name) }
        // PendingIntents match by request code and intent identity, and extras don't count toward
        // that identity. Two notifications with the same request code and action therefore share
        // one PendingIntent, and FLAG_UPDATE_CURRENT gives it the later values.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
