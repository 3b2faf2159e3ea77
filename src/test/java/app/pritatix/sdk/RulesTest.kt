/*
 * Calls resolveLocalSdkCollection and resolveSdkCollection directly on one shared property map,
 * checking each decision: which events are dropped and with what reason, and which properties
 * survive. It also runs two SDK flows against a TestServer, where a reply's session expiry meets
 * the local timeout, and where a failed batch falls back to single sends and requeues what failed.
 */
package app.pritatix.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the JVM jobs rest on: collection rules, session expiry and the batch fallback. */
class RulesTest {
    private val server = TestServer()

    @After
    fun tearDown() = server.close()

    /**
     * Casts to Allowed, so a Dropped decision fails the test with a ClassCastException.
     */
    private fun allowed(decision: SdkCollectionDecision) = (decision as SdkCollectionDecision.Allowed).properties

    /**
     * The fixture has a nested map, a list of maps, a reserved __ key and a plain key, so that
     * paths, list wildcards and reserved keys are all covered.
     */
    private val props = mapOf(
        "user" to mapOf("name" to "Ann", "email" to "a@b.c"),
        "items" to listOf(mapOf("id" to 1, "price" to 2), mapOf("id" to 3, "price" to 4)),
        "__deviceId" to "d1",
        "plan" to "pro",
    )

    @Test
    fun localRulesBlockAllowAndPickProperties() {
        fun local(event: String, allow: List<LocalSdkEventRule> = emptyList(), block: List<String> = emptyList(), blockProps: List<String> = emptyList()) =
            resolveLocalSdkCollection(allow, block, blockProps, event, props)

        // sdk_initialized passes even when every event is blocked with "*".
        assertEquals(SdkCollectionDecision.Allowed(props), local("sdk_initialized", block = listOf("*")))
        assertEquals(SdkCollectionDecision.Dropped("event_blocked"), local("debug_tap", block = listOf("debug_*")))
        assertEquals(SdkCollectionDecision.Dropped("not_whitelisted"), local("other", allow = listOf(LocalSdkEventRule("buy"))))

        // "buy" matches both rules; the result shows that only the exact "buy" rule is applied,
        // not a union, since "plan" is gone.
        val rules = listOf(
            LocalSdkEventRule("b*", allowProperties = listOf("plan")),
            LocalSdkEventRule("buy", allowProperties = listOf("user.name", "items.*.id"), blockProperties = listOf("items.0")),
        )
        // "items.*.id" keeps each id, and "items.0" then drops the first element, leaving only id
        // 3. __deviceId survives even though it is blocked and no rule allows it.
        assertEquals(
            mapOf("user" to mapOf("name" to "Ann"), "items" to listOf(mapOf("id" to 3)), "__deviceId" to "d1"),
            allowed(local("buy", allow = rules, blockProps = listOf("__deviceId")))
        )
        assertEquals(mapOf("plan" to "pro", "__deviceId" to "d1"), allowed(local("browse", allow = rules)))
        // With no allow rules, "items.*.id" strips the id from every element, and "user" removes
        // the whole nested map.
        assertEquals(listOf(mapOf("price" to 2), mapOf("price" to 4)), allowed(local("x", blockProps = listOf("items.*.id", "user")))["items"])
    }

    @Test
    fun remoteRulesChooseByActionClientAndSpecificity() {
        val context = RemoteConfigContext(appVersion = "1.10", country = "DE")
        fun remote(event: String, config: SdkCollectionConfig?, clientId: String = APP_ID) =
            resolveSdkCollection(config, event, clientId, props, context)
        fun rule(name: String, action: SdkEventRuleAction, clients: List<String>? = null, enabled: Boolean? = null) =
            SdkEventRuleConfig(name, action, clients, enabled)

        // A disabled config allows everything, even properties it lists as blocked, just as a null
        // config does.
        assertEquals(props, allowed(remote("buy", SdkCollectionConfig(enabled = false, blockedProperties = listOf("plan")))))
        assertEquals(props, allowed(remote("buy", null)))

        // A matching block rule wins even over an exact allow rule.
        val blockWins = SdkCollectionConfig(true, rules = listOf(rule("buy", SdkEventRuleAction.ALLOW), rule("b*", SdkEventRuleAction.BLOCK)))
        assertEquals(SdkCollectionDecision.Dropped("event_blocked"), remote("buy", blockWins))
        val whitelist = SdkCollectionConfig(true, rules = listOf(rule("buy", SdkEventRuleAction.ALLOW)))
        assertEquals(SdkCollectionDecision.Dropped("not_whitelisted"), remote("sell", whitelist))
        // A rule scoped to other clients, or one that is switched off, is ignored, so the event
        // passes untouched.
        val otherClient = SdkCollectionConfig(true, rules = listOf(rule("buy", SdkEventRuleAction.BLOCK, clients = listOf("other-app"))))
        assertEquals(props, allowed(remote("buy", otherClient)))
        val disabled = SdkCollectionConfig(true, rules = listOf(rule("buy", SdkEventRuleAction.BLOCK, enabled = false)))
        assertEquals(props, allowed(remote("buy", disabled)))

        // The events map works like a rule for "buy": "user" is allowed, the config-wide
        // "user.email" block still applies, "plan" is dropped and __deviceId is kept.
        val byEventsMap = SdkCollectionConfig(
            true,
            blockedProperties = listOf("user.email"),
            events = mapOf("buy" to SdkEventRuleConfig(allowedProperties = listOf("user"))),
        )
        assertEquals(mapOf("user" to mapOf("name" to "Ann"), "__deviceId" to "d1"), allowed(remote("buy", byEventsMap)))
    }

    @Test
    fun remoteFiltersDropOnlyWhenAllMatch() {
        val context = RemoteConfigContext(appVersion = "1.10", country = "DE", userProperties = mapOf("age" to 30))
        // Lists become arrays of strings and other values become string primitives, so 30 is sent
        // as "30".
        fun filter(type: String, op: String, value: Any, property: String? = null) = SdkEventFilter(
            type, op, if (value is List<*>) JsonArray(value.map { JsonPrimitive(it as String) }) else JsonPrimitive(value.toString()), property
        )
        fun dropped(vararg filters: SdkEventFilter): Boolean {
            // A TRANSFORM rule with filters drops the event only when every filter matches.
            val rule = SdkEventRuleConfig("buy", SdkEventRuleAction.TRANSFORM, filters = filters.toList())
            return resolveSdkCollection(SdkCollectionConfig(true, rules = listOf(rule)), "buy", APP_ID, props, context) ==
                SdkCollectionDecision.Dropped("filter_matched")
        }

        // Versions are compared part by part: 1.10 is greater than 1.9 because 10 is greater than
        // 9, although both a text compare and a decimal compare would say less.
        assertTrue(dropped(filter("app_version", "gt", "1.9")))
        assertTrue(!dropped(filter("app_version", "lt", "1.9")))
        assertTrue(dropped(filter("country", "in", listOf("DE", "AT")), filter("event_property", "equals", "pro", "plan")))
        assertTrue(!dropped(filter("country", "in", listOf("DE")), filter("event_property", "not_equals", "pro", "plan")))
        assertTrue(dropped(filter("user_property", "gte", 30, "age")))
        // A value that is not a number never matches a numeric comparison.
        assertTrue(!dropped(filter("user_property", "gt", "x", "age")))
        assertTrue(dropped(filter("country", "matches_regex", "^D")))
        // An invalid pattern counts as no match and does not throw.
        assertTrue(!dropped(filter("country", "matches_regex", "(")))
        // A missing event property never matches.
        assertTrue(!dropped(filter("event_property", "equals", "x", "missing")))
    }

    @Test
    fun sessionExpiryFollowsTheAnswerElseTheLocalTimeout() {
        // 5000 minutes is above the 1440 cap, so the request carries 1440.
        val sdk = PritaTix(server.options().copy(maxSessionTimeoutInMin = 5000))
        val now = System.currentTimeMillis()
        server.answer("/track", """{"sessionId":"a","estimatedSessionTtlMs":0,"estimatedSessionExpiresAt":${now + 90_000}}""")
        sdk.track("x")
        assertEquals(1440, server.body()["__maxSessionTimeoutInMin"]!!.jsonPrimitive.int)
        eventually { sdk.sessionId == "a" }
        // With a ttl of 0, the reply's absolute expiry is taken as is.
        assertEquals(now + 90_000, sdk.session!!.estimatedExpiresAt)

        server.answer("/track", """{"sessionId":"b","estimatedSessionExpiresAt":${now - 1000}}""")
        sdk.track("y")
        server.take("/track")
        eventually { sdk.sessionId == "b" }
        // An expiry already in the past is replaced by the local timeout of 1440 minutes, which is
        // 86_400_000 ms.
        assertTrue(sdk.session!!.estimatedTtlMs > 1_439 * 60_000L)
    }

    @Test
    fun failedBatchFallsBackToSingleSendsAndRequeuesFailures() {
        // The batch reply fails, so each event is sent singly: "a" gets the s9 session and "b"
        // gets a 500.
        val sdk = PritaTix(server.options().copy(batchEnable = true, batchSize = 2, batchTimeoutMs = 200))
        server.answer("/track/batch", "", 500)
        server.answer("/track", """{"sessionId":"s9"}""")
        server.answer("/track", "", 500)
        sdk.track("a")
        sdk.track("b")
        server.take("/track/batch")
        assertEquals("a", server.event().str("name"))
        val failed = server.body()
        assertEquals("b", failed["payload"]!!.jsonObject.str("name"))
        // The failed single send keeps the item's original __timestamp.
        assertTrue(failed.containsKey("__timestamp"))
        // Only the failed "b" is requeued, and it goes out in the next batch once the 200 ms
        // timeout has passed.
        val retried = server.body("/track/batch")["batch"]!!.jsonArray
        assertEquals(listOf("b"), retried.map { it.jsonObject["payload"]!!.jsonObject.str("name") })
        server.none()
        assertEquals("s9", sdk.sessionId)
    }
}
