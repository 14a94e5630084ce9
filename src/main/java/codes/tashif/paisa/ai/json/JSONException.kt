package codes.tashif.paisa.ai.json

/** Error raised by the JSON kernel for malformed input or type mismatches. */
public class JSONException(message: String, cause: Throwable? = null) : Exception(message, cause)
