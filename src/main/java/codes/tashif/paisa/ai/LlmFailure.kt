package codes.tashif.paisa.ai

/** How an LlmException failed. */
enum class LlmFailure {
    /** The server answered with an error status. [LlmException.status] says which. */
    HTTP,

    /** Couldn't reach the server at all. */
    NETWORK,

    /** It took too long. */
    TIMEOUT,

    /** No reply to read. */
    EMPTY,

    /** A reply came back, but it isn't JSON that fits. */
    BAD_JSON,

    /** The reply ran out of room mid-way. */
    CUT_OFF,

    /** Bad setup or unusable input; the default. */
    CONFIG,
}
