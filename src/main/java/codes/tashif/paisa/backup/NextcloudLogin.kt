package codes.tashif.paisa.backup

/** A pending login: the URL the user opens plus an opaque handle. */
class NextcloudLogin(val loginUrl: String, val handle: Any)
