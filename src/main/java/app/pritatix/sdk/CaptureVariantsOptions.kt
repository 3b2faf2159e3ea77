/*
 * Holds an optional callback that takes experiment assignments; it is null by default.
 */
package app.pritatix.sdk

data class CaptureVariantsOptions(
    val onAssignmentsChanged: ((List<ExperimentAssignmentResponse>) -> Unit)? = null,
)
