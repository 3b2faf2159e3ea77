/*
 * Turns Activity lifecycle callbacks into analytics calls on a PritaTix client: deep links from
 * launch intents, a screen view on each resume, and app open, foreground, background and close
 * events, each gated by a flag on the options. A count of started activities decides when the app
 * enters or leaves the foreground. When the count reaches zero, the foreground does not end at
 * once; a delayed check is posted on the main looper, and the next start cancels it, so rotations
 * and hand-offs between activities emit nothing. Android delivers these callbacks on the main
 * thread, and the posted check runs there too, so the counters are shared without locks.
 */
package app.pritatix.sdk.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.pritatix.sdk.PritaTix
import app.pritatix.sdk.PritaTixOptions

internal class AutoCaptureManager(
    private val analytics: PritaTix,
    private val options: PritaTixOptions
) : Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onActivityStarted and onActivityStopped. A stop clamps it at
     * zero, so an unmatched stop cannot make it negative.
     */
    private var startedCount = 0
    private var isInForeground = false
    /**
     * Separates the first foreground of this process, reported as app_opened, from later returns,
     * reported as app_foregrounded.
     */
    private var hasTrackedInitialOpen = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The delayed background check posted when the count drops to zero. It is kept so that a
     * following start, or another stop, can cancel it.
     */
    private var pendingBackgroundCheck: Runnable? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A non-null savedInstanceState means the activity is being recreated, so its intent is
        // skipped to avoid a second deep_link_opened.
        if (options.captureDeepLinks && savedInstanceState == null) {
            captureDeepLink(activity.intent)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // An activity starting within the debounce window means the app never left the foreground,
        // so the pending check is dropped.
        pendingBackgroundCheck?.let(mainHandler::removeCallbacks)
        pendingBackgroundCheck = null
        startedCount += 1

        // Only the 0 to 1 transition counts. isInForeground stays true while a background check is
        // pending, so a quick stop then start emits nothing.
        if (startedCount == 1 && !isInForeground) {
            isInForeground = true
            analytics.startSessionHeartbeat()
            if (options.captureAppLifecycle) {
                if (!hasTrackedInitialOpen) {
                    hasTrackedInitialOpen = true
                    analytics.trackAfterSessionInit("app_opened")
                } else {
                    analytics.track("app_foregrounded")
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (options.captureScreenViews) {
            // Fires on every resume, so returning to an activity from another one produces another
            // page view.
            analytics.pageViewAfterSessionInit(screenName(activity))
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount == 0) {
            pendingBackgroundCheck?.let(mainHandler::removeCallbacks)
            pendingBackgroundCheck = Runnable {
                // Re-checked when the runnable fires BACKGROUND_DEBOUNCE_MS later. A stop caused
                // by a configuration change such as rotation is not treated as leaving the app.
                if (startedCount == 0 && !activity.isChangingConfigurations) {
                    isInForeground = false
                    analytics.stopSessionHeartbeat()
                    if (options.captureAppLifecycle) {
                        // The activity captured here is the last one to stop; isFinishing picks
                        // app_closed when it is finishing and app_backgrounded otherwise.
                        analytics.track(if (activity.isFinishing) "app_closed" else "app_backgrounded")
                    }
                }
            }
            mainHandler.postDelayed(pendingBackgroundCheck!!, BACKGROUND_DEBOUNCE_MS)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    fun onNewIntent(intent: Intent?) {
        if (options.captureDeepLinks) {
            captureDeepLink(intent)
        }
    }

    private fun captureDeepLink(intent: Intent?) {
        // Intents without a data URI are ignored.
        val uri = intent?.data ?: return
        // For a PritaTixAndroid client, its own captureDeepLink is used, which can also start
        // install attribution. Any other client gets a plain event built here.
        if (analytics is PritaTixAndroid) {
            analytics.captureDeepLink(uri)
            return
        }
        analytics.track(
            "deep_link_opened",
            deepLinkProperties(uri)
        )
    }

    /**
     * Null URI parts are dropped before the map is recast to non-null values, so, for example, a
     * URI without a query produces no query key.
     */
    private fun deepLinkProperties(uri: Uri): Map<String, Any> {
        return mapOf(
            "__url" to uri.toString(),
            "__path" to uri.path,
            "scheme" to uri.scheme,
            "host" to uri.host,
            "query" to uri.query
        ).filterValues { it != null }.mapValues { it.value as Any }
    }

    private fun screenName(activity: Activity): String {
        // For example, MainScreenActivity becomes MainScreen and then Main Screen through the
        // second regex. HTTPSettingsActivity becomes HTTP Settings through the first regex, which
        // splits a run of capitals before a capitalised word.
        val raw = activity.javaClass.simpleName
            .removeSuffix("Activity")
            .removeSuffix("Fragment")
            .replace(Regex("([A-Z]+)([A-Z][a-z])"), "$1 $2")
            .replace(Regex("([a-z\\d])([A-Z])"), "$1 $2")
            .trim()
        // Falls back to the raw name when stripping leaves nothing, e.g. a class named just
        // Activity.
        return raw.ifEmpty { activity.javaClass.simpleName }
    }

    private companion object {
        /**
         * How long the started count must stay at zero before the app counts as backgrounded.
         */
        const val BACKGROUND_DEBOUNCE_MS = 700L
    }
}
