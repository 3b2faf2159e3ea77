package app.pritatix.sdk.android

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional: wraps the current global [Thread.UncaughtExceptionHandler] with one that
 * stores crash details in SharedPreferences, then calls the previous handler.
 *
 * Usage:
 * ```
 * FlashCrashHandler.install(context)
 * ```
 *
 * On the next app start the host app can read the stored crash information
 * via [consumePending].
 */
object FlashCrashHandler {

    /** Wire this into your project only if you want automatic crash capture. */
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Only a handler of this type that is currently the default counts as installed. Without
        // this check a second install would wrap our own handler and store every crash twice.
        if (previous is Handler) return // already installed
        Thread.setDefaultUncaughtExceptionHandler(
            Handler(context.applicationContext, previous),
        )
    }

    /** Returns and clears all stored crash reports. */
    fun consumePending(context: Context): List<CrashReport> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        // The key is cleared before parsing, so a corrupt value is dropped once rather than
        // failing again on every start.
        prefs.edit().remove(KEY_PENDING).apply()
        // One malformed entry makes the whole batch return empty.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                CrashReport(
                    errorClass = obj.optString("errorClass"),
                    message = obj.optString("message"),
                    stackTrace = obj.optString("stackTrace"),
                    threadName = obj.optString("threadName"),
                    timestamp = obj.optLong("timestamp"),
                )
            }
        }.getOrElse { emptyList() }
    }

    data class CrashReport(
        val errorClass: String,
        val message: String,
        val stackTrace: String,
        val threadName: String,
        val timestamp: Long,
    )

    private const val PREFS_NAME = "flash_crash_handler"
    private const val KEY_PENDING = "pending_crash_reports"

    private class Handler(
        private val context: Context,
        private val delegate: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // Any failure while recording is swallowed, so the previous handler below is still
            // reached.
            runCatching {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val existing = prefs.getString(KEY_PENDING, null)
                // If the stored text is unreadable, start a fresh array so the new crash is still
                // saved.
                val array = runCatching { JSONArray(existing ?: "[]") }.getOrDefault(JSONArray())
                array.put(JSONObject().apply {
                    put("errorClass", throwable::class.java.name)
                    put("message", throwable.message ?: "")
                    put("stackTrace", throwable.stackTraceToString())
                    put("threadName", thread.name)
                    put("timestamp", System.currentTimeMillis())
                })
                // Write synchronously: the process is about to die.
                prefs.edit().putString(KEY_PENDING, array.toString()).commit()
            }
            // When no handler was installed before, nothing else runs here.
            delegate?.uncaughtException(thread, throwable)
        }
    }
}
