/*
 * Robolectric tests of three rules in the Android layer. DeviceIdManager picks a device id and
 * keeps it. handleIncomingNotificationLifecycle decides between delivered and expired. A short
 * trip out of the foreground sends no event.
 */
package app.pritatix.sdk.android

import android.app.Activity
import android.app.Application
import android.provider.Settings
import app.pritatix.sdk.FlashNotificationEvent
import app.pritatix.sdk.TestServer
import app.pritatix.sdk.props
import app.pritatix.sdk.str
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Android rules the jobs rest on: device id, notification expiry and the background debounce. */
@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    private val server = TestServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.close()

    @Test
    fun deviceIdComesFromAndroidIdUnlessBogusAndThenStays() {
        // With this ANDROID_ID the manager gives a random fa_ id, and a second manager keeps that
        // stored id even after ANDROID_ID changes.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val random = DeviceIdManager(app).getOrCreate()
        assertTrue(Regex("fa_[0-9a-f]{16}").matches(random))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        assertEquals(random, DeviceIdManager(app).getOrCreate())

        // Clearing the flash_analytics preferences drops the stored id, so the next manager
        // derives and_abc123 from ANDROID_ID.
        app.getSharedPreferences("flash_analytics", 0).edit().clear().commit()
        assertEquals("and_abc123", DeviceIdManager(app).getOrCreate())
    }

    @Test
    fun notificationExpiryFromPayloadOrDefaultTtl() {
        val sdk = PritaTixAndroid(app, server.options().copy(defaultNotificationTtlMs = 60_000))
        fun decide(values: Map<String, Any?>, now: Long, reference: Long? = null) =
            sdk.handleIncomingNotificationLifecycle(values, nowMs = now, fallbackReferenceTimestampMs = reference)

        // expires_at equal to now still counts as delivered: a notification expires only once now
        // has passed its expiry.
        val atExpiry = decide(mapOf("id" to "a", "expires_at" to 5_000L), now = 5_000)
        assertEquals(FlashNotificationEvent.DELIVERED, atExpiry.event)
        assertTrue(atExpiry.shouldDisplayNotification)
        assertEquals("a", server.eventNamed("notification_delivered").props().str("notificationId"))

        // With no expiry in the payload, the expiry is reference plus the TTL: 1_000 + 60_000 =
        // 61_000, and now 61_001 is past it.
        val byTtl = decide(mapOf("id" to "b"), now = 61_001, reference = 1_000)
        assertEquals(FlashNotificationEvent.EXPIRED, byTtl.event)
        assertEquals(61_000L, byTtl.expiresAt)
        assertEquals("b", server.eventNamed("notification_expired").props().str("notificationId"))

        // A reference of 0 is not used as a base time here, since 0 + 60_000 would already have
        // passed and the result would be expired.
        assertEquals(FlashNotificationEvent.DELIVERED, decide(mapOf("id" to "c"), now = 61_001, reference = 0).event)
        // An unparsable expiresAt does not hide expires_at: 10 with now 11 gives expired.
        assertEquals(FlashNotificationEvent.EXPIRED, decide(mapOf("id" to "d", "expiresAt" to "bad", "expires_at" to 10), now = 11).event)
    }

    @Test
    fun aQuickReturnIsNoTripToTheBackground() {
        PritaTixAndroid(app, server.options().copy(captureAppLifecycle = true))
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        server.eventNamed("app_opened")
        first.pause().stop()
        // 300 ms of main-looper time stays inside the background debounce, so the second activity
        // starts before it runs.
        idleMain(300)
        Robolectric.buildActivity(Activity::class.java).setup()
        // Running 1 s further shows that the pending background step was dropped, since no /track
        // send follows.
        idleMain(1_000)
        server.none()
    }
}
