/*
 * Wraps a map of config values with typed getters that return the fallback when a key is missing
 * or holds another type.
 */
package app.pritatix.sdk

class RemoteConfigSnapshot(
    val parameters: Map<String, Any?> = emptyMap()
) {
    operator fun get(key: String): Any? = parameters[key]

    fun getString(key: String, fallback: String = ""): String =
        parameters[key] as? String ?: fallback

    /**
     * No parsing is done: a stored string "true" yields the fallback.
     */
    fun getBoolean(key: String, fallback: Boolean = false): Boolean =
        parameters[key] as? Boolean ?: fallback

    /**
     * Any Number widens, so a stored Int 3 gives 3.0.
     */
    fun getNumber(key: String, fallback: Double = 0.0): Double =
        (parameters[key] as? Number)?.toDouble() ?: fallback

    // The cast is unchecked: any non-null stored value is returned as T.
    @Suppress("UNCHECKED_CAST")
    fun <T> getJson(key: String, fallback: T): T =
        parameters[key] as? T ?: fallback
}
