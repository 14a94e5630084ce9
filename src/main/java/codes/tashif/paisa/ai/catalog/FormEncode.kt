package codes.tashif.paisa.ai.catalog

private const val HEX = "0123456789ABCDEF"

/**
 * Form-urlencodes one value: ASCII letters, digits and `.`, `-`, `*`, `_` are kept, a space
 * becomes `+`, and every other UTF-8 byte becomes `%XX`.
 */
fun formEncode(value: String): String = buildString {
    for (byte in value.encodeToByteArray()) {
        // Byte is signed, so masking is needed. Without it, bytes of 0x80 and above would be
        // negative, and shr would index outside HEX.
        val c = byte.toInt() and 0xFF
        when {
            c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
                c == '.'.code || c == '-'.code || c == '*'.code || c == '_'.code -> append(c.toChar())
            c == ' '.code -> append('+')
            else -> {
                // Each UTF-8 byte is escaped separately, e.g. "a b&é" becomes "a+b%26%C3%A9".
                append('%')
                append(HEX[c shr 4])
                // This is the low nibble, equal to c and 0xF.
                append(HEX[byte.toInt() and 0xF])
            }
        }
    }
}
