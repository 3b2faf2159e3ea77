/*
 * Robolectric tests that run each SDK feature end to end. A test starts PritaTixAndroid, then
 * drives activities, intents, views or the package manager, and reads the JSON the SDK posted to a
 * TestServer. eventNamed skips /track payloads until the named event appears, and idleMain moves
 * the main looper's clock so delayed lifecycle work runs. A few tests read private SDK state
 * through reflection, and tearDown clears the singleton that init keeps.
 */
package app.pritatix.sdk.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.pritatix.sdk.APP_ID
import app.pritatix.sdk.FlashNotificationEvent
import app.pritatix.sdk.PritaTix
import app.pritatix.sdk.PritaTixOptions
import app.pritatix.sdk.TestServer
import app.pritatix.sdk.TrackHandlerPayload
import app.pritatix.sdk.eventually
import app.pritatix.sdk.props
import app.pritatix.sdk.str
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The class names give the screen names checked in a3: CheckoutActivity becomes Checkout, and
 * HTMLViewerActivity becomes HTML Viewer.
 */
class CheckoutActivity : Activity()
class HTMLViewerActivity : Activity()

/** Takes /track payloads until one named [name] comes. */
fun TestServer.eventNamed(name: String): JsonObject {
    /**
     * Each skipped payload is consumed. If the named event never comes, take inside event throws
     * after its timeout, and that ends the loop.
     */
    while (true) event().takeIf { it.str("name") == name }?.let { return it }
}

/**
 * Advances the main looper's clock by ms and runs the tasks that fall due in that window; 0 runs
 * only tasks already due.
 */
fun idleMain(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** One Robolectric test an Android job, each through PritaTixAndroid as an app starts it. */
@RunWith(RobolectricTestRunner::class)
class AndroidTest {
    private val server = TestServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    // Base options that each test copies to switch on the capture flag it checks.
    private val options: PritaTixOptions = server.options()

    @After
    fun tearDown() {
        // Each test has its own application: forget the singleton that an earlier test started.
        PritaTixAndroid::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.close()
    }

    // The heartbeat sends no requests the tests wait on, so its state is read from the private
    // PritaTix field.
    private fun heartbeatActive(sdk: PritaTix) =
        PritaTix::class.java.getDeclaredField("sessionHeartbeatActive").apply { isAccessible = true }.getBoolean(sdk)

    @Test
    fun a1_initSetsDeviceIdDefaultsAndFetchesSdkConfig() {
        // collectionConfig is switched back on so the /sdk-config fetch can be checked.
        val sdk = PritaTixAndroid.init(app, options.copy(collectionConfig = true))
        assertSame(sdk, PritaTixAndroid.getInstance())
        val config = server.take("/sdk-config")
        assertEquals("android", config.getHeader("flash-analytics-sdk-name"))
        assertEquals("android", config.requestUrl!!.queryParameter("platform"))

        val initialized = server.eventNamed("sdk_initialized").props()
        val deviceId = initialized.str("__deviceId")!!
        // Either prefix is accepted, since AndroidRulesTest shows the choice depends on the
        // ANDROID_ID reported.
        assertTrue(deviceId.startsWith("fa_") || deviceId.startsWith("and_"))
        assertEquals(deviceId, sdk.fetchDeviceId())
        assertEquals("Android", initialized.str("__os"))
        assertEquals("mobile", initialized.str("__device"))
        assertTrue(initialized.containsKey("__model"))
        assertTrue(initialized.containsKey("__buildNumber"))
    }

    @Test
    fun a2_appLifecycleEventsAndTheHeartbeat() {
        val sdk = PritaTixAndroid.init(app, options.copy(captureAppLifecycle = true))
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        server.eventNamed("app_opened")
        assertTrue(heartbeatActive(sdk))

        activity.pause().stop()
        // 700 ms runs past the debounce, which 300 ms in AndroidRulesTest stays within. The
        // background step then sends app_backgrounded and stops the heartbeat.
        idleMain(700)
        server.eventNamed("app_backgrounded")
        assertFalse(heartbeatActive(sdk))

        activity.restart().resume()
        server.eventNamed("app_foregrounded")
        assertTrue(heartbeatActive(sdk))
        // Finishing before the stop makes the same debounced step report app_closed instead of
        // app_backgrounded.
        activity.get().finish()
        activity.pause().stop()
        idleMain(700)
        server.eventNamed("app_closed")
    }

    @Test
    fun a3_resumedActivitiesBecomeScreenViews() {
        PritaTixAndroid.init(app, options.copy(captureScreenViews = true))
        Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        assertEquals("Checkout", server.eventNamed("page_view").props().str("__path"))
        Robolectric.buildActivity(HTMLViewerActivity::class.java).setup()
        assertEquals("HTML Viewer", server.eventNamed("page_view").props().str("__path"))
    }

    @Test
    fun a4_deepLinksFromLaunchAndNewIntents() {
        val sdk = PritaTixAndroid.init(app, options.copy(captureDeepLinks = true))
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("shop://app/item?id=7"))
        // The launch intent's data URI is tracked when the activity starts, split into the full
        // __url, the path, scheme, host and query.
        Robolectric.buildActivity(Activity::class.java, launch).setup()
        val link = server.eventNamed("deep_link_opened").props()
        assertEquals("shop://app/item?id=7", link.str("__url"))
        assertEquals("/item", link.str("__path"))
        assertEquals("shop", link.str("scheme"))
        assertEquals("app", link.str("host"))
        assertEquals("id=7", link.str("query"))

        sdk.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("shop://app/cart")))
        assertEquals("/cart", server.eventNamed("deep_link_opened").props().str("__path"))
        // An intent with no data URI sends nothing.
        sdk.onNewIntent(Intent(Intent.ACTION_MAIN))
        server.none()
    }

    @Test
    fun a5_installUpdateAndReinstall() {
        // The build number is set through the package manager shadow; the SDK compares it with the
        // stored build to tell install, plain start and update apart.
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        packageInfo.longVersionCode = 5
        PritaTixAndroid(app, options.copy(captureAppLifecycle = true))
        server.eventNamed("app_installed")
        // Same build again, so only sdk_initialized follows, with no install or update event.
        PritaTixAndroid(app, options.copy(captureAppLifecycle = true))
        server.eventNamed("sdk_initialized")
        server.none()

        // Build 5 to 6 gives app_updated, and the old number is sent as previous_build.
        packageInfo.longVersionCode = 6
        PritaTixAndroid(app, options.copy(captureAppLifecycle = true))
        assertEquals("5", server.eventNamed("app_updated").props().str("previous_build"))

        // Clearing the preferences makes the next start a first open again. With
        // captureInstallAttribution, the SDK then posts to resolve-install-context, and the
        // answered resultType reinstall becomes app_reinstalled.
        app.getSharedPreferences("flash_analytics", 0).edit().clear().commit()
        server.answer(
            "/deep-links/resolve-install-context",
            """{"attribution":{"id":"a","deepLinkId":"d","clickId":"c","resultType":"reinstall","confidence":"high","matchedBy":"device"}}"""
        )
        PritaTixAndroid(app, options.copy(captureAppLifecycle = true, captureInstallAttribution = true))
        val request = server.body("/deep-links/resolve-install-context")
        assertEquals("android", request.str("platform"))
        assertTrue(request.str("deviceId")!!.isNotBlank())
        assertEquals("6", request.str("buildNumber"))
        assertEquals("true", request.str("isFirstAppOpen"))
        assertTrue(request.containsKey("firstOpenedAt") && request.containsKey("timezone") && request.containsKey("locale"))
        assertNull(request["installReferrer"])
        server.eventNamed("app_reinstalled")
    }

    @Test
    fun a6_notificationIntentsReachTheReceiverAndOpenTheTarget() {
        val trackedOnMain = mutableListOf<Boolean>()
        // Records, for each notification_ event, whether it was tracked on the main thread, and
        // lets every event through.
        val sdk = PritaTixAndroid.init(app, options.copy(capturePushLifecycle = true, shouldTrack = {
            if (it is TrackHandlerPayload.Track && it.payload.name.startsWith("notification_")) {
                trackedOnMain += Looper.myLooper() == Looper.getMainLooper()
            }
            true
        }))
        // The keys come in mixed styles; the tracked properties come out as notificationId and
        // campaignId.
        val values = mapOf("notificationId" to "n1", "campaign_id" to "c1", "topic" to "news")
        // The open PendingIntent reaches the SDK's receiver, which tracks notification_opened and
        // starts CheckoutActivity with the values as extras.
        sdk.createNotificationOpenPendingIntent(values, 1, CheckoutActivity::class.java).send()
        idleMain()
        val opened = server.eventNamed("notification_opened").props()
        // The receiver tracks off the main thread, so a slow send does not stall the app.
        assertEquals(listOf(false), trackedOnMain)
        assertEquals("n1", opened.str("notificationId"))
        assertEquals("c1", opened.str("campaignId"))
        assertEquals("news", opened.str("topic"))
        assertEquals("android_notification_receiver", opened.str("source"))
        assertTrue(opened.containsKey("appState") && opened.containsKey("coldStart"))
        // The activity start is polled for, because it has not happened by the time idleMain
        // returns.
        eventually { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, started.component!!.className)
        assertEquals("n1", started.getStringExtra("notificationId"))

        sdk.createNotificationActionPendingIntent(values + ("actionId" to "reply"), 2, CheckoutActivity::class.java).send()
        idleMain()
        assertEquals("reply", server.eventNamed("notification_action_clicked").props().str("actionId"))
        eventually { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(CheckoutActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A delete intent only tracks notification_dismissed and starts no activity.
        sdk.createNotificationDeletePendingIntent(values, 3).send()
        idleMain()
        server.eventNamed("notification_dismissed")
        assertNull(shadowOf(app).nextStartedActivity)

        // trackNotificationEvent reads the id from the notification_id extra of the intent.
        sdk.trackNotificationEvent(FlashNotificationEvent.DELIVERED, Intent().putExtra("notification_id", "n2"))
        assertEquals("n2", server.eventNamed("notification_delivered").props().str("notificationId"))
        // The string expiresAt 1000 is parsed, and now 2000 is past it, so the notification must
        // not be shown.
        val decision = sdk.handleIncomingNotificationLifecycle(mapOf("id" to "n3", "expiresAt" to "1000"), nowMs = 2000)
        assertFalse(decision.shouldDisplayNotification)
        assertEquals("n3", server.eventNamed("notification_expired").props().str("notificationId"))
    }

    @Test
    fun a7_anUncaughtCrashIsSentOnTheNextStart() {
        // The SDK replaces the default handler, so the earlier one is restored to keep the SDK's
        // handler out of later tests.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            PritaTixAndroid(app, options.copy(captureErrors = true))
            // Calling the SDK's handler with a made-up exception sends nothing yet; the crash is
            // kept and reported by the next instance.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crashed"))
            // The new instance with captureNativeCrashes reports the kept crash as native_crash
            // with type java_exception.
            PritaTixAndroid(app, options.copy(captureNativeCrashes = true))
            val crash = server.eventNamed("native_crash").props()
            assertEquals("java.lang.IllegalStateException", crash.str("errorClass"))
            assertEquals("crashed", crash.str("message"))
            assertEquals("java_exception", crash.str("type"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun a8_taggedViewsTrackTheirClickThenCallTheListener() {
        val sdk = PritaTixAndroid(app, options.copy(captureViewTags = true))
        var clicks = 0
        val button = View(app)
        // faTrack tracks cta_click with the given properties, then calls the listener.
        button.faTrack(sdk, "cta_click", mapOf("where" to "hero")) { clicks++ }
        button.performClick()
        assertEquals("hero", server.eventNamed("cta_click").props().str("where"))
        assertEquals(1, clicks)

        val plain = View(app)
        // On an untagged view the listener still runs, but no event is sent.
        sdk.attachViewTracking(plain) { clicks++ }
        plain.performClick()
        assertEquals(2, clicks)
        server.none()
    }

    @Test
    fun a9_stateSurvivesARestartOfTheSdk() {
        // The first instance fetches a config that blocks noisy. The second instance does not
        // fetch, so the rule must come from the stored sdk_config.<appId> preference.
        server.answer("/sdk-config", """{"collection":{"enabled":true,"rules":[{"eventName":"noisy","action":"block"}]}}""")
        // Batching with a 60 s timeout keeps queued in the batch instead of sending it.
        val first = PritaTixAndroid(app, options.copy(collectionConfig = true, batchEnable = true, batchTimeoutMs = 60_000))
        server.take("/sdk-config")
        server.eventNamed("sdk_initialized")
        // Pending revenue is held until flushRevenue, so it must survive the restart, including
        // its list property.
        first.pendingRevenue(4.5, mapOf("sku" to "a", "tags" to listOf("x")))
        first.track("queued", mapOf("n" to 1))
        // Waits until the session id from the /track reply and the fetched config have both been
        // saved.
        eventually { first.sessionId == "s1" && app.getSharedPreferences("flash_analytics", 0).contains("sdk_config.$APP_ID") }

        val second = PritaTixAndroid(app, options.copy(batchEnable = true, batchTimeoutMs = 60_000))
        assertEquals("s1", second.sessionId)
        second.track("noisy")
        second.flushRevenue()
        second.flushBatch()
        // A single batch must hold queued from the first instance, no noisy, then revenue 4.5,
        // with tags still a JSON array.
        val batch = server.body("/track/batch")["batch"]!!.jsonArray.map { it.jsonObject["payload"]!!.jsonObject }
        assertEquals(listOf("queued", "revenue"), batch.map { it.str("name") })
        assertEquals(4.5, batch[1].props()["__revenue"]!!.jsonPrimitive.content.toDouble(), 0.0)
        assertEquals("""["x"]""", batch[1].props()["tags"].toString())
    }
}
