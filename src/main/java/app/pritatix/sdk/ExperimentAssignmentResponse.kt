package app.pritatix.sdk

import kotlinx.serialization.Serializable

/**
 * An experiment assignment: the chosen variant, why it was chosen and how it is attributed.
 */
@Serializable
data class ExperimentAssignmentResponse(
    val experimentId: String,
    val experimentName: String,
    val variantId: String,
    val variantName: String,
    val reason: AssignmentReason,
    val matchedRuleId: String? = null,
    val assignmentMode: AssignmentMode,
    /** Optional explanation of the decision; null when none is provided. */
    val message: String? = null,
    val attribution: ExperimentAttribution,
)
