/*
 * Turns the overview JSON object into a typed Overview, tolerating absent or null sections instead
 * of throwing. parseOverview reads each top-level section on its own, using the private helpers
 * for nullable fields and string enums. Missing plain fields fall back to org.json defaults, an
 * empty string or zero, unless a nullable helper keeps them null.
 */
package net.gallalio.arc.net

import org.json.JSONArray
import org.json.JSONObject

/** The parsed overview payload. */
data class Overview(
    val observedAt: String,
    val hub: Hub,
    val services: List<ServiceStatus>,
    val containers: List<Container>,
    val events: List<ArcEvent>,
    val workspaces: Map<String, List<Reading>>,
    val versions: Versions,
)

/** Null when the key is missing or JSON null; blank strings count as missing. */
private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key)
/**
 * Whitespace-only text such as "  " also counts as absent, so callers never receive a blank
 * optional string.
 */
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Matching is exact and case-sensitive, so "Live" and a missing field both yield UNKNOWN.
 */
private fun freshnessOf(raw: String): Freshness = when (raw) {
    "live" -> Freshness.LIVE
    "stale" -> Freshness.STALE
    else -> Freshness.UNKNOWN
}

/**
 * Unrecognized or missing kinds default to RECORD; there is no separate unknown kind.
 */
private fun kindOf(raw: String): EventKind = when (raw) {
    "critical" -> EventKind.CRITICAL
    "telemetry" -> EventKind.TELEMETRY
    "human" -> EventKind.HUMAN
    else -> EventKind.RECORD
}

private fun readings(array: JSONArray?): List<Reading> {
    if (array == null) return emptyList()
    // getJSONObject throws if an element is not an object, which aborts the whole parse.
    return (0 until array.length()).map { i ->
        val p = array.getJSONObject(i)
        Reading(
            label = p.optString("label"),
            value = if (p.isNull("value")) null else p.get("value").toString(),
            unit = p.stringOrNull("unit"),
            freshness = freshnessOf(p.optString("freshness")),
            note = p.stringOrNull("note"),
        )
    }
}

fun parseOverview(json: JSONObject): Overview {
    // An absent hub becomes an empty object, so hostname reads "unknown", counts read 0 and the
    // percentages stay null.
    val hub = json.optJSONObject("hub") ?: JSONObject()
    val disks = hub.optJSONObject("disks")
    val loadavg = hub.optJSONArray("loadavg")
    val hubModel = Hub(
        hostname = hub.optString("hostname").ifBlank { "unknown" },
        platform = hub.optString("platform"),
        uptimeSeconds = hub.optLong("uptimeSeconds"),
        cpus = hub.optInt("cpus"),
        cpuPercent = hub.intOrNull("cpuPercent"),
        load1 = if (loadavg != null && loadavg.length() > 0) loadavg.optDouble(0) else null,
        memoryUsedPercent = hub.intOrNull("memoryUsedPercent"),
        diskRootPercent = disks?.optJSONObject("root")?.stringOrNull("pcent"),
        diskBoxPercent = disks?.optJSONObject("storagebox")?.stringOrNull("pcent"),
    )

    val services = json.optJSONArray("services")?.let { arr ->
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            ServiceStatus(p.optString("name"), p.optString("status"))
        }
    } ?: emptyList()

    val containers = json.optJSONArray("containers")?.let { arr ->
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            Container(p.optString("name"), p.optString("image"), p.optString("status"), p.optString("health"))
        }
    } ?: emptyList()

    val events = json.optJSONArray("events")?.let { arr ->
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            ArcEvent(
                id = p.optString("id"),
                at = p.optString("at"),
                type = p.optString("type"),
                detail = p.optString("detail"),
                kind = kindOf(p.optString("kind")),
            )
        }
    } ?: emptyList()

    val workspaces = LinkedHashMap<String, List<Reading>>()
    json.optJSONObject("workspaces")?.let { ws ->
        for (key in ws.keys()) workspaces[key] = readings(ws.optJSONArray(key))
    }

    val versionsJson = json.optJSONObject("versions")
    val web = versionsJson?.optJSONObject("web")
    val mobile = versionsJson?.optJSONObject("mobile")
    val versions = Versions(
        webCommit = web?.stringOrNull("commit"),
        webSubject = web?.stringOrNull("subject"),
        mobileVersionName = mobile?.stringOrNull("versionName"),
        mobileVersionCode = mobile?.intOrNull("versionCode"),
    )

    // observedAt becomes an empty string when missing, unlike the nullable version fields.
    return Overview(
        observedAt = json.optString("observedAt"),
        hub = hubModel,
        services = services,
        containers = containers,
        events = events,
        workspaces = workspaces,
        versions = versions,
    )
}
