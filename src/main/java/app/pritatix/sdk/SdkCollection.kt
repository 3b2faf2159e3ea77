/*
 * Decides whether an SDK event may be collected and which of its properties survive, from either a
 * local configuration of patterns or a remote configuration of rules. Both paths first let the
 * lifecycle events through unchanged. They then pick the best matching rule, where a trailing "*"
 * matches by prefix and an exact name beats the longest prefix. Remote rules are also scoped by
 * client and can carry filters that drop an event. Either path hands accepted events to
 * filterProperties, which builds a deep copy holding the allowed paths, or everything, and then
 * removes the blocked paths.
 */
package app.pritatix.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

// Properties with this prefix are always kept, whatever the allow/block lists say.
private const val INTERNAL_PROPERTY_PREFIX = "__"

// SDK lifecycle events that bypass every collection rule.
private val ALWAYS_ALLOWED_EVENTS: Set<String> = setOf("sdk_initialized", "sdk_heartbeat")

/**
 * Remote rule with defaults applied: the event name is non-blank, the action defaults to
 * TRANSFORM, enabled defaults to true, and absent lists become empty lists.
 */
private data class NormalizedSdkEventRule(
    val eventName: String,
    val action: SdkEventRuleAction,
    val clientIds: List<String>,
    val enabled: Boolean,
    val allowedProperties: List<String>,
    val blockedProperties: List<String>,
    val filters: List<SdkEventFilter>
)

/**
 * Checks run in a fixed order: lifecycle events first, then block patterns, then the allow list.
 * An empty allow list accepts every unblocked event, while a non-empty one drops anything it does
 * not match. For example, allowEvents ["checkout_*"] with event "signup" gives
 * Dropped("not_whitelisted").
 */
fun resolveLocalSdkCollection(
    allowEvents: List<LocalSdkEventRule>,
    blockEvents: List<String>,
    blockProperties: List<String>,
    eventName: String,
    properties: Map<String, Any?>
): SdkCollectionDecision {
    // Returns the caller's own map, not a filtered copy.
    if (eventName in ALWAYS_ALLOWED_EVENTS) {
        return SdkCollectionDecision.Allowed(properties)
    }
    if (blockEvents.any { matchesEventPattern(it, eventName) }) {
        return SdkCollectionDecision.Dropped("event_blocked")
    }

    val allowRule = findBestLocalAllowRule(allowEvents, eventName)
    if (allowEvents.isNotEmpty() && allowRule == null) {
        return SdkCollectionDecision.Dropped("not_whitelisted")
    }

    // The global blocked properties and the matched rule's blocked properties are both removed.
    val blockedProperties = (blockProperties + (allowRule?.blockProperties ?: emptyList())).toSet()
    return SdkCollectionDecision.Allowed(
        filterProperties(properties, allowRule?.allowProperties ?: emptyList(), blockedProperties)
    )
}

/**
 * A null or disabled config lets every event through untouched. Otherwise a matching BLOCK rule
 * wins over any ALLOW rule. A TRANSFORM rule only shapes the properties when no ALLOW rule
 * matched.
 */
internal fun resolveSdkCollection(
    config: SdkCollectionConfig?,
    eventName: String,
    clientId: String,
    properties: Map<String, Any?>,
    context: RemoteConfigContext
): SdkCollectionDecision {
    if (eventName in ALWAYS_ALLOWED_EVENTS) {
        return SdkCollectionDecision.Allowed(properties)
    }
    if (config?.enabled != true) {
        return SdkCollectionDecision.Allowed(properties)
    }

    // Disabled rules, and rules scoped to other clients, are removed before matching. An empty
    // clientIds list means the rule applies to every client.
    val rules = normalizeRules(config)
        .filter { it.enabled }
        .filter { it.clientIds.isEmpty() || clientId in it.clientIds }
    val matchingRules = findMatchingRules(rules, eventName)

    val blockRule = findBestRule(
        matchingRules.filter { it.action == SdkEventRuleAction.BLOCK },
        eventName
    )
    if (blockRule != null) {
        return SdkCollectionDecision.Dropped("event_blocked")
    }

    val allowRule = findBestRule(
        matchingRules.filter { it.action == SdkEventRuleAction.ALLOW },
        eventName
    )
    // Looks at all applicable rules, not only matching ones. So if an ALLOW rule exists for
    // "purchase", the event "login" is dropped even when a TRANSFORM rule matches it.
    val hasAllowRules = rules.any { it.action == SdkEventRuleAction.ALLOW }
    if (allowRule == null && hasAllowRules) {
        return SdkCollectionDecision.Dropped("not_whitelisted")
    }

    val transformRule = findBestRule(
        matchingRules.filter { it.action == SdkEventRuleAction.TRANSFORM },
        eventName
    )
    // Only the chosen rule's filters are evaluated, combined with AND. A rule with no filters
    // never drops an event here, and a filter whose subject is missing evaluates to false, which
    // keeps the event.
    val policyRule = allowRule ?: transformRule
    // The event is dropped when every filter of the applied rule matches.
    if (policyRule != null && policyRule.filters.isNotEmpty() && policyRule.filters.all {
            evaluateFilter(it, context, properties)
        }) {
        return SdkCollectionDecision.Dropped("filter_matched")
    }

    val blockedPropertyPaths = (config.blockedProperties ?: emptyList()) +
        (policyRule?.blockedProperties ?: emptyList())
    return SdkCollectionDecision.Allowed(
        filterProperties(
            properties,
            allowedPropertyPaths = policyRule?.allowedProperties ?: emptyList(),
            blockedPropertyPaths = blockedPropertyPaths.toSet()
        )
    )
}

/**
 * A non-empty rules list takes precedence and the events map is ignored. In the map form the key
 * replaces the rule's own eventName. Rules without a usable name are skipped.
 */
private fun normalizeRules(config: SdkCollectionConfig): List<NormalizedSdkEventRule> {
    if (!config.rules.isNullOrEmpty()) {
        return config.rules.mapNotNull { normalizeRule(it) }
    }
    return config.events.orEmpty().mapNotNull { (eventName, rule) ->
        normalizeRule(rule.copy(eventName = eventName))
    }
}

private fun normalizeRule(rule: SdkEventRuleConfig): NormalizedSdkEventRule? {
    val normalizedEventName = rule.eventName?.takeIf { it.isNotBlank() } ?: return null
    return NormalizedSdkEventRule(
        eventName = normalizedEventName,
        action = rule.action ?: SdkEventRuleAction.TRANSFORM,
        clientIds = rule.clientIds.orEmpty(),
        enabled = rule.enabled ?: true,
        allowedProperties = rule.allowedProperties.orEmpty(),
        blockedProperties = rule.blockedProperties.orEmpty(),
        filters = rule.filters.orEmpty()
    )
}

private fun findMatchingRules(
    rules: List<NormalizedSdkEventRule>,
    eventName: String
): List<NormalizedSdkEventRule> = rules.filter {
    // The pattern "*" alone has an empty prefix and so matches every event. "a*" also matches "a"
    // itself.
    it.eventName == eventName || (it.eventName.endsWith("*") && eventName.startsWith(it.eventName.dropLast(1)))
}

// An exact name wins; otherwise the wildcard rule with the longest prefix.
private fun findBestRule(
    rules: List<NormalizedSdkEventRule>,
    eventName: String
): NormalizedSdkEventRule? = rules.firstOrNull { it.eventName == eventName }
    ?: rules
        .filter { it.eventName.endsWith("*") && eventName.startsWith(it.eventName.dropLast(1)) }
        .maxByOrNull { it.eventName.dropLast(1).length }

/**
 * Same selection as findBestRule, but for local rules. Among wildcard rules of equal prefix
 * length, maxByOrNull keeps the first one listed.
 */
private fun findBestLocalAllowRule(rules: List<LocalSdkEventRule>, eventName: String): LocalSdkEventRule? =
    rules.firstOrNull { it.name == eventName }
        ?: rules.filter { matchesEventPattern(it.name, eventName) }
            .maxByOrNull { it.name.dropLast(1).length }

private fun matchesEventPattern(pattern: String, eventName: String): Boolean =
    pattern == eventName || (pattern.endsWith("*") && eventName.startsWith(pattern.dropLast(1)))

/**
 * Example: properties {b:{c:2,d:3}, __id:7} with allowed ["b.c"] and blocked ["b.c"] first gives
 * {b:{c:2}}, then {b:{c:2}, __id:7}, and finally {b:{}, __id:7}. Only the first path segment is
 * checked for the internal prefix, so "b.__x" can still be removed.
 */
private fun filterProperties(
    properties: Map<String, Any?>,
    allowedPropertyPaths: List<String>,
    blockedPropertyPaths: Set<String>
): MutableMap<String, Any?> {
    // Both branches produce new containers, so later removals never touch the caller's map.
    val result = when {
        allowedPropertyPaths.isNotEmpty() -> pickPropertyPaths(properties, allowedPropertyPaths)
        else -> clonePlainMap(properties)
    }
    for ((key, value) in properties) {
        if (key.startsWith(INTERNAL_PROPERTY_PREFIX)) {
            result[key] = clonePlainValue(value)
        }
    }
    for (path in blockedPropertyPaths) {
        val segments = parsePropertyPath(path)
        if ((segments.firstOrNull() ?: "").startsWith(INTERNAL_PROPERTY_PREFIX)) {
            continue
        }
        removePropertyPath(result, segments)
    }
    return result
}

/**
 * Paths are copied in order into one map. Overlapping paths such as "a.x" and "a.y" merge into the
 * same nested map, because copyPropertyPath reuses containers that already exist.
 */
private fun pickPropertyPaths(source: Map<String, Any?>, paths: List<String>): MutableMap<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    for (path in paths) {
        copyPropertyPath(source, result, parsePropertyPath(path))
    }
    return result
}

/**
 * "a..b" becomes [a, b]. An empty or all-dot path becomes an empty list, which copies and removes
 * nothing.
 */
private fun parsePropertyPath(path: String): List<String> =
    path.split(".").filter { it.isNotBlank() }

/**
 * Walks the source and target together, one segment at a time: "*" visits every list element, a
 * canonical number indexes a list, and anything else is a map key. A missing key, an out-of-range
 * index or a type mismatch stops silently, which can leave an empty intermediate container behind.
 * Leaves are deep-cloned, and intermediate containers are created to match the source child's
 * type.
 */
@Suppress("UNCHECKED_CAST")
private fun copyPropertyPath(source: Any?, target: Any?, segments: List<String>) {
    if (segments.isEmpty()) {
        return
    }
    val segment = segments.first()
    val remaining = segments.drop(1)

    if (segment == "*") {
        val sourceArray = source as? List<*> ?: return
        val targetArray = target as? MutableList<Any?> ?: return
        // The target list is padded with nulls so that indices line up with the source. Copying
        // "items.2.id" from a three-element list yields [null, null, {id: ...}].
        sourceArray.forEachIndexed { index, child ->
            while (targetArray.size <= index) {
                targetArray.add(null)
            }
            if (remaining.isEmpty()) {
                targetArray[index] = clonePlainValue(child)
                return@forEachIndexed
            }
            // A scalar child cannot be descended into, so that index keeps only its padding null.
            val nextTarget: Any = when (child) {
                is List<*> -> targetArray[index] as? MutableList<Any?> ?: mutableListOf<Any?>()
                is Map<*, *> -> targetArray[index] as? MutableMap<String, Any?> ?: linkedMapOf<String, Any?>()
                else -> return@forEachIndexed
            }
            targetArray[index] = nextTarget
            copyPropertyPath(child, nextTarget, remaining)
        }
        return
    }

    val arrayIndex = parseArrayIndex(segment)
    if (arrayIndex != null) {
        val sourceArray = source as? List<*> ?: return
        val targetArray = target as? MutableList<Any?> ?: return
        // An out-of-range index copies nothing and adds no padding.
        if (arrayIndex !in sourceArray.indices) {
            return
        }
        val child = sourceArray[arrayIndex]
        while (targetArray.size <= arrayIndex) {
            targetArray.add(null)
        }
        if (remaining.isEmpty()) {
            targetArray[arrayIndex] = clonePlainValue(child)
            return
        }
        val nextTarget: Any = when (child) {
            is List<*> -> targetArray[arrayIndex] as? MutableList<Any?> ?: mutableListOf<Any?>()
            is Map<*, *> -> targetArray[arrayIndex] as? MutableMap<String, Any?> ?: linkedMapOf<String, Any?>()
            else -> return
        }
        targetArray[arrayIndex] = nextTarget
        copyPropertyPath(child, nextTarget, remaining)
        return
    }

    val sourceMap = source as? Map<String, Any?> ?: return
    val targetMap = target as? MutableMap<String, Any?> ?: return
    // Using containsKey means a key mapped to null is copied as null, while an absent key is never
    // created.
    if (!sourceMap.containsKey(segment)) {
        return
    }
    val child = sourceMap[segment]
    if (remaining.isEmpty()) {
        targetMap[segment] = clonePlainValue(child)
        return
    }
    val nextTarget: Any = when (child) {
        is List<*> -> targetMap[segment] as? MutableList<Any?> ?: mutableListOf<Any?>()
        is Map<*, *> -> targetMap[segment] as? MutableMap<String, Any?> ?: linkedMapOf<String, Any?>()
        else -> return
    }
    targetMap[segment] = nextTarget
    copyPropertyPath(child, nextTarget, remaining)
}

/**
 * A final "*" empties the list but keeps it in place. A final index removes that element, and a
 * final key removes the entry. Other segments descend, and anything of the wrong type is ignored.
 */
@Suppress("UNCHECKED_CAST")
private fun removePropertyPath(target: Any?, segments: List<String>) {
    if (segments.isEmpty()) {
        return
    }
    val segment = segments.first()
    val remaining = segments.drop(1)

    if (segment == "*") {
        val arrayValue = target as? MutableList<Any?> ?: return
        if (remaining.isEmpty()) {
            arrayValue.clear()
        } else {
            arrayValue.forEach { removePropertyPath(it, remaining) }
        }
        return
    }

    val arrayIndex = parseArrayIndex(segment)
    if (arrayIndex != null) {
        val arrayValue = target as? MutableList<Any?> ?: return
        if (arrayIndex !in arrayValue.indices) {
            return
        }
        if (remaining.isEmpty()) {
            // Later elements shift down. Blocked paths come from a LinkedHashSet in list order, so
            // blocking "items.0" and then "items.1" on [a, b, c] removes a and then c, leaving
            // [b].
            arrayValue.removeAt(arrayIndex)
        } else {
            removePropertyPath(arrayValue.getOrNull(arrayIndex), remaining)
        }
        return
    }

    val mapValue = target as? MutableMap<String, Any?> ?: return
    if (remaining.isEmpty()) {
        mapValue.remove(segment)
    } else {
        removePropertyPath(mapValue[segment], remaining)
    }
}

// Only canonical non-negative integers (no sign, no leading zeros) count as indices.
private fun parseArrayIndex(segment: String): Int? {
    // Segments such as "01", "-1" or "+1" fail the round-trip check and are treated as map keys
    // instead.
    val index = segment.toIntOrNull() ?: return null
    return if (index >= 0 && index.toString() == segment) index else null
}

/**
 * Maps and lists are rebuilt recursively as mutable containers, with map keys converted to
 * strings. All other values are shared as they are.
 */
private fun clonePlainValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, entry) -> key.toString() to clonePlainValue(entry) }.toMutableMap()
    is List<*> -> value.map { clonePlainValue(it) }.toMutableList()
    else -> value
}

private fun clonePlainMap(value: Map<String, Any?>): MutableMap<String, Any?> =
    value.mapValues { (_, entry) -> clonePlainValue(entry) }.toMutableMap()

/**
 * Returns false when the subject is missing or not a string, boolean or number. Values are
 * compared as text, so a Double property 3.0 renders as "3" and equals the JSON value 3. "in" and
 * "not_in" both return false unless the value is a JSON array.
 */
private fun evaluateFilter(
    filter: SdkEventFilter,
    context: RemoteConfigContext,
    properties: Map<String, Any?>
): Boolean {
    val subject = resolveFilterSubject(filter, context, properties) ?: return false
    val values = toComparable(subject) ?: return false
    val subjectKey = comparableText(values)
    val expected = filter.value

    return when (filter.operator) {
        "equals" -> expected?.primitiveText()?.let { subjectKey == it } ?: false
        "not_equals" -> expected?.primitiveText()?.let { subjectKey != it } ?: false
        "contains" -> expected?.primitiveText()?.let { subjectKey.contains(it) } ?: false
        "in" -> expected is JsonArray && subjectKey in expected.map { it.primitiveText() }
        "not_in" -> expected is JsonArray && subjectKey !in expected.map { it.primitiveText() }
        "matches_regex" -> {
            val pattern = expected?.primitiveText() ?: return false
            // An invalid pattern throws inside runCatching and counts as no match.
            runCatching { Regex(pattern).containsMatchIn(subjectKey) }.getOrDefault(false)
        }
        "gt", "gte", "lt", "lte" -> {
            if (filter.type == "app_version" || filter.type == "build_number") {
                // A missing expected value compares as "", which parses to [0]. So "gt" holds for
                // any version that has a non-zero part.
                compareVersions(subjectKey, expected?.primitiveText() ?: "").let {
                    when (filter.operator) {
                        "gt" -> it > 0
                        "gte" -> it >= 0
                        "lt" -> it < 0
                        else -> it <= 0
                    }
                }
            } else {
                compareNumbers(values, expected)?.let {
                    when (filter.operator) {
                        "gt" -> it > 0
                        "gte" -> it >= 0
                        "lt" -> it < 0
                        else -> it <= 0
                    }
                } ?: false
            }
        }
        else -> false
    }
}

/**
 * Property lookups use the raw propertyName as a top-level key, with no path parsing. An unknown
 * filter type gives null, so the filter does not match.
 */
private fun resolveFilterSubject(
    filter: SdkEventFilter,
    context: RemoteConfigContext,
    properties: Map<String, Any?>
): Any? = when (filter.type) {
    "event_property" -> filter.propertyName?.let { properties[it] }
    "user_property" -> filter.propertyName?.let { context.userProperties?.get(it) }
    "country" -> context.country
    "language" -> context.language
    "platform" -> context.platform
    "app_version" -> context.appVersion
    "build_number" -> context.buildNumber
    else -> null
}

/**
 * Maps and lists have no comparable form, so filters on them evaluate to false.
 */
private fun toComparable(value: Any): Any? = when (value) {
    is String -> value
    is Boolean -> value.toString()
    is Number -> value
    else -> null
}

// Whole floating-point numbers are rendered without a fractional part.
private fun comparableText(value: Any): String = when (value) {
    is Float -> if (value % 1f == 0f) value.toLong().toString() else value.toString()
    is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    else -> value.toString()
}

/**
 * JsonNull has no content and no boolean or double value, so it renders as "". Arrays and objects
 * render as their JSON text.
 */
private fun JsonElement.primitiveText(): String {
    return when (this) {
        is JsonPrimitive -> contentOrNull
            ?: booleanOrNull?.toString()
            ?: doubleOrNull?.toString()
            ?: ""
        else -> toString()
    }
}

/**
 * A numeric string subject is parsed too. For example, "12" against 9 compares 12.0 with 9.0 and
 * gives 1, so "gt" holds.
 */
private fun compareNumbers(lhs: Any, rhs: JsonElement?): Int? {
    val left = (lhs as? Number)?.toDouble() ?: lhs.toString().toDoubleOrNull() ?: return null
    val right = rhs?.primitiveText()?.toDoubleOrNull() ?: return null
    return left.compareTo(right)
}

/**
 * Compares part by part, treating missing or non-numeric parts as 0. So "1.10" > "1.9" because 10
 * - 9 > 0, "1.0" equals "1", and "1.2-beta" equals "1.0".
 */
private fun compareVersions(lhs: String, rhs: String): Int {
    val left = lhs.split(".").map { it.toIntOrNull() ?: 0 }
    val right = rhs.split(".").map { it.toIntOrNull() ?: 0 }
    val size = maxOf(left.size, right.size)
    for (index in 0 until size) {
        val diff = (left.getOrElse(index) { 0 } - right.getOrElse(index) { 0 })
        if (diff != 0) {
            return if (diff > 0) 1 else -1
        }
    }
    return 0
}
