package codes.tashif.paisa.ui.quickadd

import codes.tashif.paisa.statement.StatementSource

/** An attached statement file. */
data class AttachedFile(val id: Int, val source: StatementSource, val name: String)
