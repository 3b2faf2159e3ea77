/*
 * Result of a collection check: allowed with its properties, or dropped with a reason.
 */
package app.pritatix.sdk

sealed class SdkCollectionDecision {
    data class Allowed(val properties: Map<String, Any?>) : SdkCollectionDecision()
    data class Dropped(val reason: String) : SdkCollectionDecision()
}
