/*
 * Defines two serializable assignment modes, each written as its lowercase @SerialName string
 * rather than its constant name.
 */
package app.pritatix.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AutoExperimentAssignmentMode {
    @SerialName("profile")
    PROFILE,

    @SerialName("session")
    SESSION,
}
