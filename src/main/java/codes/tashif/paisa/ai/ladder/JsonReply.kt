package codes.tashif.paisa.ai.ladder

import codes.tashif.paisa.ai.json.JSONArray
import codes.tashif.paisa.ai.json.JSONObject
import codes.tashif.paisa.ai.json.JSONTokener

/**
 * Tells whether a reply is usable JSON: the reply with any markdown fence
 * stripped, or failing that the outermost `{…}` or `[…]` slice within it,
 * must parse as an object or array.
 */
object JsonReply {

    fun parses(text: String): Boolean {
        // The tagged fences are stripped before the bare one, so a "```json" opener never leaves
        // "json" at the front.
        val trimmed = text.trim()
            .removePrefix("```json")
            .removePrefix("```JSON")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        if (parse(trimmed)) return true

        // Replies that wrap a perfectly good object in a sentence of
        // commentary still parse once the chatter is cut off.
        val start = trimmed.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return false
        // The closer matches the first opener, and the last one is used. "Sure: {"a":1} ok" slices
        // to {"a":1}.
        val end = trimmed.lastIndexOf(if (trimmed[start] == '{') '}' else ']')
        return end > start && parse(trimmed.substring(start, end + 1))
    }

    private fun parse(candidate: String): Boolean {
        if (candidate.isEmpty()) return false
        return try {
            // Bare strings, numbers and literals count as unusable even when they parse.
            when (JSONTokener(candidate).nextValue()) {
                is JSONObject, is JSONArray -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }
}
