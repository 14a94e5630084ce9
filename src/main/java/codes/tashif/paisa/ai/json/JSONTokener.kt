package codes.tashif.paisa.ai.json

import kotlinx.serialization.json.Json

/**
 * Stand-in for `org.json.JSONTokener`: [nextValue] parses the first JSON value
 * in the text with a lenient [kotlinx.serialization.json] parser that also
 * accepts comments.
 */
class JSONTokener(private val text: String) {

    fun nextValue(): Any? {
        val element = try {
            lenient.parseToJsonElement(firstValue(text))
        } catch (e: IllegalArgumentException) {
            // Parse errors from kotlinx.serialization subclass IllegalArgumentException, so
            // callers only ever see JSONException.
            throw JSONException(e.message ?: "Malformed JSON", e)
        }
        return fromElement(element)
    }

    private companion object {
        val lenient = Json {
            isLenient = true
            allowComments = true
        }

        /**
         * Slice the first complete top-level JSON object or array out of [s], so
         * text after it doesn't stop the parse. Quoted strings, with their escapes,
         * are skipped while counting brackets. Input that doesn't start with `{` or
         * `[` is returned whole.
         */
        fun firstValue(s: String): String {
            val start = s.indexOfFirst { !it.isWhitespace() }
            // Empty or all-whitespace input fails here, before the parser runs.
            if (start < 0) throw JSONException("End of input")
            if (s[start] != '{' && s[start] != '[') return s

            var depth = 0
            var inString = false
            var escaped = false
            for (i in start until s.length) {
                val c = s[i]
                if (inString) {
                    // The character after a backslash is skipped, so \" inside a string doesn't
                    // end it.
                    if (escaped) {
                        escaped = false
                    } else if (c == '\\') {
                        escaped = true
                    } else if (c == '"') {
                        inString = false
                    }
                    continue
                }
                // Brackets are only counted outside strings: {"a":"}"} tail yields {"a":"}"}.
                when (c) {
                    '"' -> inString = true
                    '{', '[' -> depth++
                    '}', ']' -> {
                        // Only depth is tracked, not bracket kind, so { closed by ] still ends the
                        // slice.
                        depth--
                        if (depth == 0) return s.substring(start, i + 1)
                    }
                }
            }
            // Unbalanced (e.g. truncated) — return the rest and let the parser
            // produce its own error.
            return s
        }
    }
}
