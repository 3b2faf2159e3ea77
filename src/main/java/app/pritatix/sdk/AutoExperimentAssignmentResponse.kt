/*
 * Serializable list of experiment assignments, decoding to empty when the field is absent.
 */
package app.pritatix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class AutoExperimentAssignmentResponse(
    val assignments: List<ExperimentAssignmentResponse> = emptyList(),
)
