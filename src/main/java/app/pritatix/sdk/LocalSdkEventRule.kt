/*
 * Holds an event name with allow and block lists of property names, both empty by default.
 */
package app.pritatix.sdk

data class LocalSdkEventRule(
  val name: String,
  val allowProperties: List<String> = emptyList(),
  val blockProperties: List<String> = emptyList()
)
