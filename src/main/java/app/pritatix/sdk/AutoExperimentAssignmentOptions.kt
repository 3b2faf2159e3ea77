/*
 * Holds an optional, nullable set of modes plus an internal-properties flag that defaults to true.
 */
package app.pritatix.sdk

public data class AutoExperimentAssignmentOptions(
    val modes: Set<AutoExperimentAssignmentMode>? = null,
    val includeInternalProperties: Boolean = true,
)
