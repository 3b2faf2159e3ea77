package app.pritatix.sdk

/**
 * Non-null fields from other win and null ones keep this value. User properties are combined, with
 * other's entry winning on duplicate keys.
 */
internal fun RemoteConfigContext.merge(other: RemoteConfigContext): RemoteConfigContext = RemoteConfigContext(
  platform = other.platform ?: platform,
  appVersion = other.appVersion ?: appVersion,
  buildNumber = other.buildNumber ?: buildNumber,
  language = other.language ?: language,
  country = other.country ?: country,
  profileId = other.profileId ?: profileId,
  sessionId = other.sessionId ?: sessionId,
  randomSeed = other.randomSeed ?: randomSeed,
  userProperties = (userProperties.orEmpty() + other.userProperties.orEmpty()),
)

fun IdentifyPayload.hasProfileData(): Boolean =
  firstName != null || lastName != null || email != null || avatar != null || !properties.isNullOrEmpty()

internal fun AssignmentMode.toAutoMode(): AutoExperimentAssignmentMode? = when (this) {
  AssignmentMode.PROFILE -> AutoExperimentAssignmentMode.PROFILE
  AssignmentMode.SESSION -> AutoExperimentAssignmentMode.SESSION
  // EVENT has no automatic counterpart, so it maps to null.
  AssignmentMode.EVENT -> null
}
