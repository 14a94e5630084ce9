package codes.tashif.paisa.ai.provider

import codes.tashif.paisa.ai.json.JSONObject

/** One request to send: the URL, headers, and (for POST) the JSON body. */
data class HttpSpec(val url: String, val headers: Map<String, String>, val body: JSONObject? = null)
