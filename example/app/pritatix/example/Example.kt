package app.pritatix.example

import app.pritatix.sdk.IdentifyPayload
import app.pritatix.sdk.IncrementPayload
import app.pritatix.sdk.PritaTix
import app.pritatix.sdk.PritaTixOptions
import app.pritatix.sdk.RemoteConfigContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Starts the SDK as an app does and uses it against the endpoint in -Dpritatix.endpoint (default:
 * the stand-in server from stubs/ on this machine), then prints what came back.
 */
fun main() = runBlocking {
    val endpoint = System.getProperty("pritatix.endpoint") ?: "http://127.0.0.1:8787"
    val pritatix = PritaTix.init(
        PritaTixOptions(appId = "123e4567-e89b-12d3-a456-426614174000", secretKey = "demo-secret", endpoint = endpoint)
    )
    pritatix.setGlobalProperties(mapOf("app" to "example"))
    pritatix.identify(IdentifyPayload("user-42", firstName = "Ada", email = "ada@example.com"))
    pritatix.track("example_started", mapOf("step" to 1))
    pritatix.pageView("/welcome")
    pritatix.increment(IncrementPayload("user-42", "launches"))
    pritatix.revenue(9.99, mapOf("sku" to "pro-monthly"))

    val assignment = pritatix.assignExperiment("checkout_button")
    val config = pritatix.fetchRemoteConfig(RemoteConfigContext(country = "DE"))
    // The sends run in the background: wait until the session id has come back, then a little more.
    repeat(50) { if (pritatix.sessionId == null) delay(100) }
    delay(500)

    println("session id: ${pritatix.sessionId}")
    println("checkout_button variant: ${assignment?.variantId} (${assignment?.reason})")
    println("welcome_title: ${config.getString("welcome_title", "(none)")}")
}
