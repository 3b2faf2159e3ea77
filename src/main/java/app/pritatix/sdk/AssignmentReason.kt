/*
 * Lists eight assignment reasons. Each is written to and read from JSON as the snake_case string
 * in its SerialName, not as the constant name. A string not listed here makes decoding fail.
 */
package app.pritatix.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reason for variant assignment
 */
@Serializable
enum class AssignmentReason {
    @SerialName("experiment_inactive") EXPERIMENT_INACTIVE,
    @SerialName("fixed_user_override") FIXED_USER_OVERRIDE,
    @SerialName("fixed_device_override") FIXED_DEVICE_OVERRIDE,
    @SerialName("manual_user_list") MANUAL_USER_LIST,
    @SerialName("manual_device_list") MANUAL_DEVICE_LIST,
    @SerialName("criteria_match") CRITERIA_MATCH,
    @SerialName("random_allocation") RANDOM_ALLOCATION,
    @SerialName("default_fallback") DEFAULT_FALLBACK
}
