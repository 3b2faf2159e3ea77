package app.pritatix.sdk

/**
 * Private top-level class, so only code in this file can create or read it.
 */
private data class NormalizedSdkEventRule(
  val eventName: String,
  val action: SdkEventRuleAction,
  val clientIds: List<String>,
  val enabled: Boolean,
  val allowedProperties: List<String>,
  val blockedProperties: List<String>,
  val filters: List<SdkEventFilter>
)
