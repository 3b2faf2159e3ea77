/*
 * Names five notification lifecycle events and the track event name that trackNotificationEvent
 * sends for each of them.
 */
package app.pritatix.sdk

enum class FlashNotificationEvent(val eventName: String) {
  DELIVERED("notification_delivered"),
  OPENED("notification_opened"),
  DISMISSED("notification_dismissed"),
  ACTION_CLICKED("notification_action_clicked"),
  EXPIRED("notification_expired"),
}
