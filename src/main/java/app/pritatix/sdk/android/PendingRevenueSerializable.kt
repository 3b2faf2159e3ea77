package app.pritatix.sdk.android

import app.pritatix.sdk.AnySerializer
import kotlinx.serialization.Serializable

/**
 * Serializable form of a pending revenue event.
 */
@Serializable
internal data class PendingRevenueSerializable(
    val amount: Double,
    val properties: Map<String, @Serializable(with = AnySerializer::class) Any?> = emptyMap(),
)
