/*
 * Lists the three assignment modes, each serialized as its lowercase SerialName string.
 */
package app.pritatix.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AssignmentMode {
    @SerialName("profile") PROFILE,
    @SerialName("session") SESSION,
    @SerialName("event") EVENT
}
