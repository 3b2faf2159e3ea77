/*
 * Turns untyped property values into a JsonElement tree before encoding and turns a decoded
 * JsonElement tree back into plain Kotlin values, so maps of mixed values can sit in @Serializable
 * classes. Both directions demand the Json format and throw SerializationException for any other
 * encoder or decoder. A round trip is not exact: an Int 30 comes back as the Long 30, and a value
 * of an unlisted type such as a Char comes back as a String.
 */
package app.pritatix.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * JSON-only serializer for untyped property values: null, strings, booleans, numbers, and maps and
 * lists of those, nested. JSON is read back into the same Kotlin values; whole numbers come back
 * as Long, others as Double. Any other value is written as its string form.
 */
object AnySerializer : KSerializer<Any?> {
    /**
     * Reuses the JsonElement descriptor, so the format treats the field as arbitrary JSON rather
     * than as one fixed shape.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any?) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("AnySerializer supports JSON only")
        jsonEncoder.encodeJsonElement(toJsonElement(value))
    }

    override fun deserialize(decoder: Decoder): Any? {
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("AnySerializer supports JSON only")
        return fromJsonElement(jsonDecoder.decodeJsonElement())
    }

    /**
     * Map is checked before Iterable, and nesting recurses, so mapOf(1 to listOf(true, 2.5))
     * becomes {"1":[true,2.5]}. Keys go through toString, so a null key becomes "null", and keys 1
     * and "1" collapse into one entry where the later one wins.
     */
    private fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (key, entry) -> key.toString() to toJsonElement(entry) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * A quoted primitive always stays a String, even "true" or "5". Unquoted ones try Boolean,
     * then Long, then Double: 5 gives 5L, 5.0 and 1e3 give Doubles, and a whole number too large
     * for Long falls through to Double.
     */
    private fun fromJsonElement(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { (_, entry) -> fromJsonElement(entry) }
        is JsonArray -> element.map { fromJsonElement(it) }
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
    }
}
