/*
 * Appends picked sources to the attached files, each under a fresh key, and clears any error.
 */
package codes.tashif.paisa.ui.quickadd

import codes.tashif.paisa.statement.StatementSource
import kotlinx.coroutines.flow.update

internal suspend fun AiAddViewModel.attachSources(sources: List<StatementSource>) {
        val added = sources.map { source ->
            val name = runCatching { source.displayName() }.getOrNull() ?: source.name ?: "File"
            AttachedFile(nextKey++, source, name)
        }
        _state.update { it.copy(files = it.files + added, error = null) }
    }
