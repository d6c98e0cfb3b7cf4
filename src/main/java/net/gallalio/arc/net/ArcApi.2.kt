package net.gallalio.arc.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps each element as a JSONObject, so a non-object element makes getJSONObject throw rather than
 * being skipped.
 */
private fun <T> JSONArray?.map(block: (JSONObject) -> T): List<T> {
    // A null array yields an empty list, never null, so absent JSON arrays need no separate check.
    if (this == null) return emptyList()
    return (0 until length()).map { block(getJSONObject(it)) }
}
