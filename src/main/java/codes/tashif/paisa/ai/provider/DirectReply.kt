package codes.tashif.paisa.ai.provider

/** HTTP status code and raw body of a reply. */
class DirectReply(val status: Int, val body: String)
