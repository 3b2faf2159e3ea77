/*
 * Pairs a revenue amount with a property map that is empty unless given and whose values may be
 * null.
 */
package app.pritatix.sdk

data class PendingRevenueEntry(
  val amount: Double,
  val properties: Map<String, Any?> = emptyMap()
)
