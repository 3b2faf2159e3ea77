/*
 * Turns a loosely keyed notification data map into a payload with a required notification id and
 * optional message, campaign, provider and action fields. Every other entry is kept as free-form
 * properties. fromMap tries several alias keys for each field through firstString, with earlier
 * aliases taking priority. It returns null when no usable id exists.
 */
package app.pritatix.sdk

data class FlashNotificationPayload(
  val notificationId: String,
  val messageId: String? = null,
  val campaignId: String? = null,
  val provider: String? = null,
  val actionId: String? = null,
  val actionLabel: String? = null,
  val properties: Map<String, Any> = emptyMap(),
) {
  companion object {
    /**
     * The fallback id is used only when none of the four id aliases holds a non-blank string. For
     * example, {"notif_id":"n1","campaign_id":"c9","title":"Hi"} gives id "n1", campaignId "c9"
     * and properties {"title":"Hi"}.
     */
    fun fromMap(values: Map<String, Any>, fallbackNotificationId: String? = null): FlashNotificationPayload? {
      val notificationId = firstString(values, "notificationId", "notification_id", "notif_id", "id") ?: fallbackNotificationId
      // A blank fallback is rejected the same way as a missing one, so the caller gets null rather
      // than a payload with an empty id.
      if (notificationId.isNullOrBlank()) return null

      // Every alias key is stripped from properties even when its value was not a string and so
      // produced no field. expiresAt and expires_at are stripped without being mapped to any
      // field.
      val reservedKeys = setOf(
        "notificationId",
        "notification_id",
        "notif_id",
        "id",
        "messageId",
        "message_id",
        "google.message_id",
        "gcm.message_id",
        "campaignId",
        "campaign_id",
        "provider",
        "actionId",
        "action_id",
        "actionLabel",
        "action_label",
        "expiresAt",
        "expires_at",
      )

      return FlashNotificationPayload(
        notificationId = notificationId,
        messageId = firstString(values, "messageId", "message_id", "google.message_id", "gcm.message_id"),
        campaignId = firstString(values, "campaignId", "campaign_id"),
        provider = firstString(values, "provider"),
        actionId = firstString(values, "actionId", "action_id"),
        actionLabel = firstString(values, "actionLabel", "action_label"),
        properties = values.filterKeys { key -> key !in reservedKeys },
      )
    }

    // Returns the first non-blank string value found under any of the given keys.
    private fun firstString(values: Map<String, Any>, vararg keys: String): String? {
      // Key order is priority order. A value that is not a String, such as a numeric id 42, is
      // skipped as if absent.
      for (key in keys) {
        val value = values[key] as? String
        if (!value.isNullOrBlank()) return value
      }
      return null
    }
  }
}
