/*
 * Groups optional identifiers, an event name, three property maps and a flag into one value with
 * read-only fields.
 */
package app.pritatix.sdk

/**
 * Every parameter has a default, so `ExperimentAssignmentOptions()` works and callers set only the
 * fields they need.
 */
data class ExperimentAssignmentOptions(
    val userId: String? = null,
    val deviceId: String? = null,
    val eventName: String? = null,
    val profile: Map<String, Any?>? = null,
    val sessionProperties: Map<String, Any?>? = null,
    val properties: Map<String, Any?>? = null,
    val includeInternalProperties: Boolean = true,
)
