/*
 * Sends JSON requests to a fixed base URL with a fixed set of headers and decodes JSON replies
 * into caller-chosen types, returning null instead of throwing. The inline reified entry points
 * look up serializers and start at attempt 0. The retry functions do the blocking OkHttp call on
 * the IO dispatcher. On an IOException they call themselves with attempt + 1 after a doubling
 * delay, until maxRetries is reached.
 */
package app.pritatix.sdk

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client with retry logic and exponential backoff
 */
class Api(
    private val baseUrl: String,
    private val headers: Map<String, String>,
    private val maxRetries: Int = 3,
    private val initialRetryDelayMs: Long = 500L
) {
    /**
     * One client is shared by every call; it fails a connect after 10 seconds and a read stall
     * after 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val json = Json {
        // Extra fields sent by the server are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Properties still holding their default values are left out of request bodies.
        encodeDefaults = false
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend inline fun <reified Req, reified Res> fetch(
        path: String,
        body: Req,
        method: String = "POST"
    ): Res? {
        // Starting at attempt 0 makes the first retry wait exactly initialRetryDelayMs.
        return fetchWithRetry(path, body, serializer<Req>(), serializer<Res>(), method, 0)
    }

    /**
     * GET request with query parameters
     */
    suspend inline fun <reified Res> fetchGet(
        path: String,
        query: Map<String, String> = emptyMap()
    ): Res? {
        return fetchGetWithRetry(path, query, serializer<Res>(), 0)
    }

    suspend fun <Req, Res> fetchWithRetry(
        path: String,
        body: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
        method: String,
        attempt: Int
    ): Res? = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url("$baseUrl$path")

            headers.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            // For GET the body argument is never encoded or sent; any other method string encodes
            // it as JSON and attaches it through post.
            if (method == "GET") {
                requestBuilder.get()
            } else {
                val bodyJson = json.encodeToString(requestSerializer, body)
                requestBuilder.post(bodyJson.toRequestBody(jsonMediaType))
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.code == 401) {
                    // A 401 ends the call with null at once and is never retried.
                    return@withContext null
                }
                // Only 200 and 202 count as success; every other status becomes an IOException and
                // so goes through the retry path.
                if (response.code != 200 && response.code != 202) {
                    throw IOException("HTTP error! status: ${response.code}")
                }
                // A missing or blank body, such as an empty 202, yields null rather than a decode
                // error.
                val text = response.body?.string() ?: return@withContext null
                if (text.isBlank()) return@withContext null
                json.decodeFromString(responseSerializer, text)
            }
        } catch (e: Exception) {
            // Only IOException is retried, including the non-200/202 statuses thrown above; decode
            // errors return null at once.
            if (e is IOException && attempt < maxRetries) {
                // With the defaults (500 ms, maxRetries 3), the delays are 500, 1000 and 2000 ms
                // for attempts 0, 1 and 2. That makes at most four requests.
                val delayMs = initialRetryDelayMs * (1L shl attempt)
                delay(delayMs)
                return@withContext fetchWithRetry(path, body, requestSerializer, responseSerializer, method, attempt + 1)
            }
            // Reached when retries are used up or the error was not an IOException.
            null
        }
    }

    /**
     * GET request with retry logic
     */
    suspend fun <Res> fetchGetWithRetry(
        path: String,
        query: Map<String, String>,
        responseSerializer: KSerializer<Res>,
        attempt: Int
    ): Res? = withContext(Dispatchers.IO) {
        try {
            // A base URL plus path that OkHttp cannot parse returns null immediately, without any
            // retry.
            val url = "$baseUrl$path".toHttpUrlOrNull()?.newBuilder() ?: return@withContext null
            // addQueryParameter percent-encodes each key and value, so callers pass them raw.
            query.forEach { (key, value) ->
                url.addQueryParameter(key, value)
            }

            val requestBuilder = Request.Builder()
                .url(url.build())
                .get()

            headers.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }

            client.newCall(requestBuilder.build()).execute().use { response ->
                if (response.code == 401) {
                    return@withContext null
                }
                if (response.code != 200 && response.code != 202) {
                    throw IOException("HTTP error! status: ${response.code}")
                }
                val text = response.body?.string() ?: return@withContext null
                if (text.isBlank()) return@withContext null
                json.decodeFromString(responseSerializer, text)
            }
        } catch (e: Exception) {
            // Same retry rule and backoff as fetchWithRetry, restarting with the same query map.
            if (e is IOException && attempt < maxRetries) {
                val delayMs = initialRetryDelayMs * (1L shl attempt)
                delay(delayMs)
                return@withContext fetchGetWithRetry(path, query, responseSerializer, attempt + 1)
            }
            null
        }
    }
}
