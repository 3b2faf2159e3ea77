/*
 * Supplies a device identifier that stays the same across launches. The first call derives the
 * identifier and stores it in the flash_analytics preferences file, which PritaTixAndroid also
 * uses, and later calls return the stored value unchanged.
 */
package app.pritatix.sdk.android

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

internal class DeviceIdManager(context: Context) {
    private val context = context.applicationContext
    private val prefs: SharedPreferences = this.context.getSharedPreferences("flash_analytics", Context.MODE_PRIVATE)

    fun getOrCreate(): String {
        prefs.getString(KEY, null)?.let { return it }

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // ANDROID_ID is used with an and_ prefix. When it is null, blank or equal to
        // BOGUS_ANDROID_ID, the id is fa_ followed by the first 16 hex digits of a random UUID
        // with the dashes removed.
        val deviceId = if (androidId.isNullOrBlank() || androidId == BOGUS_ANDROID_ID) {
            "fa_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        } else {
            "and_$androidId"
        }
        prefs.edit().putString(KEY, deviceId).apply()
        return deviceId
    }

    private companion object {
        const val KEY = "device_id"
        const val BOGUS_ANDROID_ID = "9774d56d682e549c"
    }
}
