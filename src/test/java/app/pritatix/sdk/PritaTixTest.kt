/*
 * Drives PritaTix through its public API against a TestServer and checks the requests that reach
 * the server: their paths, headers and JSON bodies, along with the session, profile and assignment
 * values the SDK reports back. Each test builds its options from server.options(), often copied
 * with a few fields changed. All tests except the first construct PritaTix directly and so avoid
 * the shared instance that init keeps. The class comment's one test per JVM is what lets the first
 * test expect getInstance to fail before any init. Replies the SDK handles in the background, such
 * as session updates, are awaited with latches or eventually instead of being read at once.
 */
package app.pritatix.sdk

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a JVM job, each through PritaTix as an app starts it, against MockWebServer. */
class PritaTixTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own server, and
     * tearDown closes it.
     */
    private val server = TestServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun j1_initSharesOneInstanceAndSendsSdkHeadersAndConfigFetch() {
        // This holds only while no other test in the same JVM has called init first.
        assertThrows(IllegalStateException::class.java) { PritaTix.getInstance() }
        // The appId is checked as a UUID as soon as the options are built, before any SDK exists.
        assertThrows(IllegalArgumentException::class.java) { PritaTixOptions(appId = "not-a-uuid") }
        // Setting collectionConfig makes init fetch /sdk-config, which the next steps read.
        val sdk = PritaTix.init(server.options().copy(collectionConfig = true, secretKey = "sk"))
        assertSame(sdk, PritaTix.getInstance())
        // A second init returns the first instance rather than building a new one.
        assertSame(sdk, PritaTix.init(server.options()))

        val config = server.take("/sdk-config")
        sdk.track("opened")
        // The config fetch and an ordinary track must both carry the same four SDK headers.
        for (request in listOf(config, server.take("/track"))) {
            assertEquals(APP_ID, request.getHeader("flash-analytics-client-id"))
            assertEquals("sk", request.getHeader("flash-analytics-client-secret"))
            assertEquals("kotlin", request.getHeader("flash-analytics-sdk-name"))
            assertEquals(SDK_VERSION, request.getHeader("flash-analytics-sdk-version"))
        }
    }

    @Test
    fun j2_trackMergesGlobalPropertiesAndTakesTheSession() {
        val updated = CountDownLatch(1)
        // The endpoint ends in "/" here, and requests must still land on the usual paths. The
        // callback counts down only for the s1 session that this server returns when no reply is
        // queued.
        val sdk = PritaTix(server.options().copy(endpoint = server.endpoint + "/", onSessionUpdated = { if (it.id == "s1") updated.countDown() }))
        sdk.setGlobalProperties(mapOf("app" to "shop", "plan" to "free"))
        sdk.track("signed_up", mapOf("plan" to "pro"))

        val body = server.body()
        assertEquals("track", body.str("type"))
        val payload = body["payload"]!!.jsonObject
        assertEquals("signed_up", payload.str("name"))
        // The global "app" survives, while the call's "plan" overrides the global one: {app:shop,
        // plan:free} plus {plan:pro} gives {app:shop, plan:pro}.
        assertEquals("shop", payload.props().str("app"))
        assertEquals("pro", payload.props().str("plan"))
        // The session comes from the track reply in the background, so the test waits on the latch
        // before reading sessionId.
        assertTrue(updated.await(5, TimeUnit.SECONDS))
        assertEquals("s1", sdk.sessionId)
        assertEquals("s1", sdk.session?.id)
    }

    @Test
    fun j3_identifyTiesEventsToTheProfileAndCountersGoOut() {
        val sdk = PritaTix(server.options())
        sdk.identify(IdentifyPayload("u1", email = "a@b.c", properties = mapOf("age" to 30)))
        val identify = server.body()
        assertEquals("identify", identify.str("type"))
        assertEquals("u1", identify["payload"]!!.jsonObject.str("profileId"))
        assertEquals("a@b.c", identify["payload"]!!.jsonObject.str("email"))
        // The Int 30 goes out as a JSON number and is compared here as text.
        assertEquals("30", identify["payload"]!!.jsonObject.props().str("age"))
        assertEquals("u1", sdk.profileId)

        sdk.track("bought")
        // Once identify has run, later events carry that profileId without it being passed again.
        assertEquals("u1", server.event().str("profileId"))
        sdk.increment(IncrementPayload("u1", "logins", 2.0))
        val increment = server.body()
        assertEquals("increment", increment.str("type"))
        assertEquals("logins", increment["payload"]!!.jsonObject.str("property"))
        sdk.decrement(DecrementPayload("u1", "credits"))
        assertEquals("decrement", server.body().str("type"))
    }

    @Test
    fun j4_deferredEventsWaitForIdentifyOrReady() {
        // With deferUntilIdentify, tracked events are held back instead of being sent.
        val sdk = PritaTix(server.options().copy(deferUntilIdentify = true))
        sdk.track("first")
        sdk.track("second")
        server.none()
        // Identify releases the held events in their original order and stamps them with the
        // profile, even though they were tracked before it.
        sdk.identify(IdentifyPayload("u7"))
        listOf("first", "second").forEach { name ->
            val payload = server.event()
            assertEquals(name, payload.str("name"))
            assertEquals("u7", payload.str("profileId"))
        }

        val anonymous = PritaTix(server.options().copy(deferUntilIdentify = true))
        anonymous.track("waiting")
        server.none()
        // ready() releases held events with no profile at all.
        anonymous.ready()
        assertEquals("waiting", server.event().str("name"))
    }

    @Test
    fun j5_pageViewsAndScreensDropARepeatedPath() {
        val sdk = PritaTix(server.options())
        sdk.pageView("/home")
        assertEquals("/home", server.event().props().str("__path"))
        // The same path twice in a row sends nothing the second time.
        sdk.pageView("/home")
        server.none()
        // A page view with no path is sent anyway and has no __path property.
        sdk.pageView()
        val noPath = server.event()
        assertEquals("page_view", noPath.str("name"))
        assertNull(noPath["properties"]?.jsonObject?.get("__path"))
        // Screens use the same __path property as page views.
        sdk.trackScreen("Settings")
        assertEquals("Settings", server.event().props().str("__path"))
    }

    @Test
    fun j6_revenueNowAndPendingRevenueLater() {
        val sdk = PritaTix(server.options())
        sdk.revenue(9.99, mapOf("deviceId" to "d1", "sku" to "x"))
        val revenue = server.event()
        assertEquals("revenue", revenue.str("name"))
        assertEquals(9.99, revenue.props()["__revenue"]!!.jsonPrimitive.double, 0.0)
        assertEquals("d1", revenue.props().str("__deviceId"))
        // A plain deviceId property is moved to __deviceId and removed under its old name.
        assertNull(revenue.props()["deviceId"])

        sdk.pendingRevenue(5)
        sdk.pendingRevenue(7, mapOf("sku" to "y"))
        // Pending amounts are held until flushRevenue.
        server.none()
        sdk.flushRevenue()
        // The two flushed events may arrive in either order, so they are sorted before the check;
        // the Ints 5 and 7 arrive as 5.0 and 7.0.
        val amounts = List(2) { server.event().props()["__revenue"]!!.jsonPrimitive.double }.sorted()
        assertEquals(listOf(5.0, 7.0), amounts)
        sdk.pendingRevenue(3)
        // clearRevenue discards the pending 3, so the flush after it sends nothing.
        sdk.clearRevenue()
        sdk.flushRevenue()
        server.none()
    }

    @Test
    fun j7_trackErrorSendsTheThrowable() {
        PritaTix(server.options()).trackError(IllegalStateException("boom"))
        val error = server.event()
        assertEquals("caught_error", error.str("name"))
        assertEquals("java.lang.IllegalStateException", error.props().str("errorClass"))
        assertEquals("boom", error.props().str("message"))
        // The throwable is created in this test, so its stack trace names the test class.
        assertTrue(error.props().str("stackTrace")!!.contains("PritaTixTest"))
    }

    @Test
    fun j8_notificationEventsCarryThePayload() {
        val sdk = PritaTix(server.options())
        val payload = FlashNotificationPayload("n1", messageId = "m1", properties = mapOf("topic" to "news"))
        sdk.trackNotificationDelivered(payload, source = "fcm", appState = "background")
        val delivered = server.event()
        assertEquals("notification_delivered", delivered.str("name"))
        assertEquals("n1", delivered.props().str("notificationId"))
        assertEquals("m1", delivered.props().str("messageId"))
        // The payload's own properties are merged into the event properties next to the
        // notification ids.
        assertEquals("news", delivered.props().str("topic"))
        assertEquals("fcm", delivered.props().str("source"))
        sdk.trackNotificationOpened(payload, coldStart = true)
        assertEquals("notification_opened", server.event().str("name"))
        sdk.trackNotificationDismissed(payload)
        assertEquals("notification_dismissed", server.event().str("name"))
        sdk.trackNotificationActionClicked(payload.copy(actionId = "reply"))
        assertEquals("reply", server.event().props().str("actionId"))
        sdk.trackNotificationExpired(payload)
        assertEquals("notification_expired", server.event().str("name"))
        // Properties passed to the call override the payload's: topic "news" becomes "sport".
        sdk.trackNotificationEvent(FlashNotificationEvent.OPENED, payload, properties = mapOf("topic" to "sport"))
        assertEquals("sport", server.event().props().str("topic"))
    }

    @Test
    fun j9_batchesGoOutBySizeTimeoutAndFlush() {
        // With batchSize 2 and a 60 s timeout, only the size limit or an explicit flush can send
        // the batch within the test.
        val sdk = PritaTix(server.options().copy(batchEnable = true, batchSize = 2, batchTimeoutMs = 60_000))
        sdk.track("a")
        server.none("/track/batch")
        // The second event fills the batch, so "a" and "b" go out together, in tracking order.
        sdk.track("b")
        val batch = server.body("/track/batch")["batch"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("a", "b"), batch.map { it["payload"]!!.jsonObject.str("name") })
        // Each batched item gets a __messageId inside its payload properties and a __timestamp on
        // the item itself.
        assertTrue(batch[0]["payload"]!!.jsonObject.props().containsKey("__messageId"))
        assertTrue(batch[0].containsKey("__timestamp"))
        sdk.track("c")
        // flushBatch sends a partial batch, here one event.
        sdk.flushBatch()
        assertEquals(1, server.body("/track/batch")["batch"]!!.jsonArray.size)

        // With a 100 ms timeout a single event still goes out as a batch of one, and nothing
        // reaches /track.
        val timed = PritaTix(server.options().copy(batchEnable = true, batchTimeoutMs = 100))
        timed.track("d")
        assertEquals(1, server.body("/track/batch")["batch"]!!.jsonArray.size)
        server.none("/track")
    }

    @Test
    fun j10_localAndRemoteCollectionRules() {
        val local = PritaTix(
            server.options().copy(
                allowEvents = listOf(LocalSdkEventRule("checkout", blockProperties = listOf("card.number"))),
                blockEvents = listOf("debug_*"),
                blockProperties = listOf("email"),
            )
        )
        // "debug_click" matches the blocked pattern "debug_*".
        local.track("debug_click")
        // As soon as allowEvents is set, it works as a whitelist, so "other" is dropped.
        local.track("other")
        // The rule's "card.number" removes the nested key and keeps its sibling, and the global
        // block list removes "email".
        local.track("checkout", mapOf("card" to mapOf("number" to "4111", "brand" to "visa"), "email" to "x"))
        val checkout = server.event()
        assertEquals("checkout", checkout.str("name"))
        assertEquals("""{"brand":"visa"}""", checkout.props()["card"].toString())
        assertNull(checkout.props()["email"])
        server.none()

        // The queued config has ttlSec 1, a 2 minute session timeout and a rule that blocks
        // "noisy".
        server.answer(
            "/sdk-config",
            """{"ttlSec":1,"maxSessionTimeoutInMin":2,"collection":{"enabled":true,"rules":[{"eventName":"noisy","action":"block"}]}}"""
        )
        val remote = PritaTix(server.options().copy(collectionConfig = true))
        server.take("/sdk-config")
        // The pause gives the fetched config time to apply before the events are tracked.
        Thread.sleep(500)
        remote.track("noisy")
        remote.track("fine")
        assertEquals("fine", server.event().str("name"))
        server.none()

        server.answer("/track", """{"sessionId":"s2"}""")
        // After a second has passed, the 1 s config ttl is over, so the next track makes the SDK
        // fetch /sdk-config again.
        Thread.sleep(1000)
        remote.track("after_ttl")
        server.take("/sdk-config")
        server.event()
        eventually { remote.sessionId == "s2" }
        // The config's 2 minutes is 120_000 ms, so the session's estimated ttl must fall in this
        // range rather than follow a longer default.
        assertTrue(remote.session!!.estimatedTtlMs in 100_000..120_000)
        // A refresh reuses a fetch still in flight, so it asks again until a new fetch goes out.
        eventually { remote.refreshSdkConfig(); runCatching { server.take("/sdk-config", 50) }.isSuccess }
    }

    @Test
    fun j11_filtersAndTheSwitch() {
        val sdk = PritaTix(
            server.options().copy(
                shouldTrack = { !(it is TrackHandlerPayload.Track && it.payload.name == "secret") },
                shouldCaptureRequest = { url, payload ->
                    url.toString() == "${server.endpoint}/track" &&
                        !(payload is TrackHandlerPayload.Track && payload.payload.name == "private")
                },
            )
        )
        sdk.track("secret")
        sdk.track("private")
        sdk.track("public")
        assertEquals("public", server.event().str("name"))
        server.none()

        // With enabled false, nothing is sent and assignExperiment returns null without calling
        // the server.
        val off = PritaTix(server.options().copy(enabled = false))
        off.track("anything")
        off.identify(IdentifyPayload("u1", email = "a@b.c"))
        assertNull(runBlocking { off.assignExperiment("exp") })
        server.none()
        server.none("/experiments/assign", 0)
    }

    @Test
    fun j12_experimentsAreAssignedCachedAndCaptured() {
        val changed = CountDownLatch(1)
        // The callback gets the captured assignments and counts down once the auto-assigned "auto"
        // experiment shows up.
        val sdk = PritaTix(server.options().copy(captureVariants = CaptureVariantsOptions { if (it.any { a -> a.experimentId == "auto" }) changed.countDown() }))
        // The global __deviceId becomes the deviceId field of the assign request.
        sdk.setGlobalProperties(mapOf("__deviceId" to "dev1"))
        server.answer("/experiments/assign", assignmentJson("exp1", "v2"))
        val assigned = runBlocking { sdk.assignExperiment("exp1", ExperimentAssignmentOptions(properties = mapOf("k" to "v"))) }
        assertEquals("v2", assigned?.variantId)
        assertEquals(AssignmentReason.RANDOM_ALLOCATION, assigned?.reason)
        val request = server.body("/experiments/assign")
        assertEquals("exp1", request.str("experimentId"))
        assertEquals("dev1", request.str("deviceId"))
        assertEquals("v", request.props().str("k"))

        server.answer("/experiments/assign", assignmentJson("exp2", "b"))
        val async = CountDownLatch(1)
        sdk.getExperimentByIdAsync("exp2") { if (it?.variantId == "b") async.countDown() }
        assertTrue(async.await(5, TimeUnit.SECONDS))
        // The async lookup made exactly one assign request.
        server.take("/experiments/assign")
        // The second lookup is answered from the cached assignment, so no request follows.
        assertEquals("b", runBlocking { sdk.getExperimentById("exp2") }?.variantId)
        server.none("/experiments/assign")

        server.answer("/experiments/auto-assign", """{"assignments":[${assignmentJson("auto", "a1", "session")}]}""")
        // Tracking triggers auto-assignment, which is sent with the current session id.
        sdk.track("start")
        assertTrue(changed.await(5, TimeUnit.SECONDS))
        assertEquals("s1", server.body("/experiments/auto-assign").str("sessionId"))
        assertEquals(listOf("auto"), sdk.getCapturedVariants().map { it.experimentId })
        // Here the captured variants are also all the experiments that are known.
        assertEquals(sdk.getCapturedVariants(), sdk.getAllExperiments())

        sdk.identify(IdentifyPayload("u1"))
        // Identifying triggers another auto-assignment, now with the mode "profile" only.
        assertEquals("""["profile"]""", server.body("/experiments/auto-assign")["modes"].toString())

        val result = CountDownLatch(1)
        server.answer("/experiments/assign", assignmentJson("exp3", "c"))
        sdk.assignExperimentAsync("exp3") { if (it?.variantId == "c") result.countDown() }
        assertTrue(result.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun j13_remoteConfigSendsTheContextAndReadsTheParameters() {
        val sdk = PritaTix(server.options().copy(appVersion = "2.1"))
        sdk.setGlobalProperties(mapOf("plan" to "pro", "nested" to mapOf("x" to 1)))
        server.answer("/remote-config", """{"parameters":{"title":"Hi","dark":true,"limit":5,"layout":{"cols":[1,2]}}}""")
        // The globals and the context's userProperties are merged into one JSON query parameter;
        // the nested global map is left out, as the check shows.
        val config = runBlocking { sdk.fetchRemoteConfig(RemoteConfigContext(country = "DE", userProperties = mapOf("tier" to "gold"))) }
        val url = server.take("/remote-config").requestUrl!!
        assertEquals("kotlin", url.queryParameter("platform"))
        assertEquals("2.1", url.queryParameter("appVersion"))
        assertEquals("DE", url.queryParameter("country"))
        assertEquals(mapOf("plan" to "pro", "tier" to "gold"), Json.parseToJsonElement(url.queryParameter("userProperties")!!).jsonObject.mapValues { it.value.jsonPrimitive.content })
        assertEquals("Hi", config.getString("title"))
        assertTrue(config.getBoolean("dark"))
        // Numbers are read as Double, so the 5 comes back as 5.0.
        assertEquals(5.0, config.getNumber("limit"), 0.0)
        // Whole numbers inside JSON values come back as Long: [1,2] becomes listOf(1L, 2L).
        assertEquals(mapOf("cols" to listOf(1L, 2L)), config.getJson("layout", emptyMap<String, Any?>()))
        assertEquals("none", config.getString("missing", "none"))
    }

    @Test
    fun j14_sessionExpiresClearsAndKeepsAHeartbeat() {
        val sdk = PritaTix(server.options())
        // A 500 ms ttl from the reply makes the session expire quickly, so after a 600 ms sleep
        // the session is null.
        server.answer("/track", """{"sessionId":"short","estimatedSessionTtlMs":500}""")
        sdk.track("a")
        server.take("/track")
        eventually { sdk.sessionId == "short" }
        Thread.sleep(600)
        assertNull(sdk.session)

        sdk.setSessionProperties(mapOf("cart" to 3))
        // Identify goes out as a track request, which starts the default s1 session again.
        sdk.identify(IdentifyPayload("u1", firstName = "Ann"))
        server.take("/track")
        eventually { sdk.sessionId == "s1" }
        runBlocking { sdk.autoAssignExperiments() }
        val autoAssign = server.body("/experiments/auto-assign")
        // The session properties are sent with auto-assignment, and the Int 3 is compared as text.
        assertEquals("3", autoAssign["sessionProperties"]!!.jsonObject.str("cart"))
        assertEquals("s1", autoAssign.str("sessionId"))
        // clear() resets both the profile and the session.
        sdk.clear()
        assertNull(sdk.profileId)
        assertNull(sdk.sessionId)

        // The heartbeat beats at 80% of the session timeout, 5 s at least: shorten the timeout to reach it.
        PritaTix::class.java.getDeclaredField("sessionTimeoutMs").apply { isAccessible = true }.setLong(sdk, 6_000)
        sdk.startSessionHeartbeat()
        // 80% of 6_000 ms is 4_800 ms, which is raised to the 5_000 ms minimum, so the beat comes
        // inside the 8_000 ms wait.
        val heartbeat = server.take("/track", 8000)
        val payload = Json.parseToJsonElement(heartbeat.body.readUtf8()).jsonObject["payload"]!!.jsonObject
        assertEquals("sdk_heartbeat", payload.str("name"))
        assertTrue(payload.props()["__heartbeat"]!!.jsonPrimitive.boolean)
        sdk.stopSessionHeartbeat()
    }

    @Test
    fun j15_transportRetriesAndGivesNullOn401AndBadBodies() {
        // maxRetries 2 allows three attempts in all.
        val sdk = PritaTix(server.options().copy(maxRetries = 2, initialRetryDelayMs = 100))
        server.answer("/experiments/assign", "", 500)
        server.answer("/experiments/assign", "", 503)
        server.answer("/experiments/assign", assignmentJson("exp", "v"))
        val started = System.nanoTime()
        assertEquals("v", runBlocking { sdk.assignExperiment("exp") }?.variantId)
        // The two waits before the retries must add up to at least 300 ms, as 100 ms then 200 ms
        // do; a fixed 100 ms wait would give only 200 ms.
        assertTrue(System.nanoTime() - started >= TimeUnit.MILLISECONDS.toNanos(300))
        repeat(3) { server.take("/experiments/assign") }

        server.answer("/experiments/assign", "", 401)
        // A 401 gives null after a single attempt, and so does a body that is not JSON, as the two
        // requests taken next show.
        assertNull(runBlocking { sdk.assignExperiment("exp") })
        server.answer("/experiments/assign", "not json")
        assertNull(runBlocking { sdk.assignExperiment("exp") })
        repeat(2) { server.take("/experiments/assign") }
        server.none("/experiments/assign", 0)

        repeat(3) { server.answer("/experiments/assign", "", 500) }
        // Three 500s use up all three attempts, and the call gives null instead of throwing.
        assertNull(runBlocking { sdk.assignExperiment("exp") })
        repeat(3) { server.take("/experiments/assign") }
        // Nothing listens on port 1, so the connection fails and the call returns null without an
        // exception.
        val unreachable = PritaTix(server.options().copy(endpoint = "http://127.0.0.1:1", maxRetries = 1, initialRetryDelayMs = 1))
        assertNull(runBlocking { unreachable.assignExperiment("exp") })
    }
}
