/*
 * Shared test fixture: a mock HTTP server records every request in a blocking queue per path and
 * replies from per-path queues of canned responses, with JSON helpers to read what the SDK sent. A
 * test queues replies with answer before the SDK makes the call. It then uses take, body or event
 * to block until the SDK's background sends arrive, and none to check that nothing more came.
 */
package app.pritatix.sdk

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNull

/**
 * Fixed app id used in the options and in the sdk_config.<appId> preference key that AndroidTest
 * checks.
 */
const val APP_ID = "123e4567-e89b-12d3-a456-426614174000"

/** MockWebServer that keeps each request by path and answers from per-path queues, else `{}`. */
class TestServer {
    private val server = MockWebServer()
    /**
     * Blocking queues let take and none wait for requests that the SDK sends from other threads.
     */
    private val received = ConcurrentHashMap<String, LinkedBlockingQueue<RecordedRequest>>()
    private val answers = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The encoded path has no query string, so /sdk-config?platform=android is filed
                // under /sdk-config.
                val path = request.requestUrl!!.encodedPath
                queue(path).add(request)
                // Each canned answer is used once, in the order added. When a path's queue is
                // empty, /track gets a session reply that later gives the SDK the session id s1,
                // and any other path gets an empty object.
                return answers[path]?.poll() ?: MockResponse().setBody(
                    if (path == "/track") """{"sessionId":"s1","estimatedSessionTtlMs":600000}""" else "{}"
                )
            }
        }
        server.start()
    }

    /**
     * Trailing slash removed so the SDK can append paths such as /track.
     */
    val endpoint: String get() = server.url("").toString().trimEnd('/')

    /**
     * With the config fetch off and no retries, tests see only the requests they cause, and a
     * failed send is not repeated.
     */
    fun options() = PritaTixOptions(appId = APP_ID, endpoint = endpoint, collectionConfig = false, maxRetries = 0)

    fun answer(path: String, body: String, code: Int = 200) {
        answers.computeIfAbsent(path) { ConcurrentLinkedQueue() }.add(MockResponse().setResponseCode(code).setBody(body))
    }

    private fun queue(path: String) = received.computeIfAbsent(path) { LinkedBlockingQueue() }

    /**
     * Removes the request it returns, so each call yields the next one. It throws after 5 s by
     * default, so a missing send fails the test instead of hanging it.
     */
    fun take(path: String, timeoutMs: Long = 5000): RecordedRequest =
        queue(path).poll(timeoutMs, TimeUnit.MILLISECONDS) ?: throw AssertionError("no request to $path")

    fun body(path: String = "/track"): JsonObject = Json.parseToJsonElement(take(path).body.readUtf8()).jsonObject

    /** The next /track request's payload. */
    fun event(): JsonObject = body()["payload"]!!.jsonObject

    /**
     * Fails if any request reaches the path within the wait, and consumes that request when it
     * does.
     */
    fun none(path: String = "/track", waitMs: Long = 300) = assertNull(queue(path).poll(waitMs, TimeUnit.MILLISECONDS))

    fun close() = server.shutdown()
}

fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

fun JsonObject.props(): JsonObject = this["properties"]!!.jsonObject

fun assignmentJson(experimentId: String, variantId: String, mode: String = "profile") =
    """{"experimentId":"$experimentId","experimentName":"E","variantId":"$variantId","variantName":"V",
    "reason":"random_allocation","assignmentMode":"$mode","attribution":{"experimentId":"$experimentId",
    "experimentName":"E","variantId":"$variantId","variantName":"V"}}"""

/** Waits up to 5 s for [check], which the SDK's background sends make true. */
fun eventually(check: () -> Boolean) {
    // 100 tries 50 ms apart make the 5 s budget.
    repeat(100) { if (check()) return; Thread.sleep(50) }
    throw AssertionError("condition not met in time")
}
