package codes.tashif.paisa.statement

/** Thrown by [StatementSource.readBytes] when a file is larger than the caller allows. */
class StatementFileTooLargeException(val maxBytes: Int) :
    Exception("This file is too large (over ${maxBytes / (1024 * 1024)} MB)")
