package codes.tashif.paisa.ui.ai

import codes.tashif.paisa.ai.CatalogState
import codes.tashif.paisa.ai.ProviderStatus
import codes.tashif.paisa.ai.catalog.CatalogSource
import codes.tashif.paisa.ai.ladder.Rung
import codes.tashif.paisa.platform.formatInteger
import codes.tashif.paisa.platform.nowMillis

/** The model's catalog name, or its id when the catalog doesn't know it. */
fun modelName(rung: Rung, catalog: CatalogState): String {
    val model = catalog.model(rung.providerId, rung.modelId)
    return model?.name ?: rung.modelId
}

/** "Gemma 4 31B · Google Gemini". */
fun rungLabel(rung: Rung, catalog: CatalogState, providers: List<ProviderStatus>): String {
    val provider = providers.firstOrNull { it.info.id == rung.providerId }
    val providerName = provider?.info?.name ?: rung.providerId
    return "${modelName(rung, catalog)} · $providerName"
}

/** "Gemini 2.5 Flash · GitHub Models · 2 more". */
fun ladderSummary(rungs: List<Rung>, catalog: CatalogState, providers: List<ProviderStatus>): String {
    val first = rungs.firstOrNull() ?: return "No models yet"
    // Three rungs give the first one's label plus " · 2 more".
    val more = rungs.size - 1

    val label = rungLabel(first, catalog, providers)
    return if (more > 0) "$label · $more more" else label
}

fun catalogSourceLabel(source: CatalogSource): String = when (source) {
    CatalogSource.NETWORK -> "models.dev"
    CatalogSource.CACHE -> "Saved copy of models.dev"
    CatalogSource.BUILT_IN -> "Built in"
}

/** Model count, source and, when known, the catalog's age. */
fun catalogSubtitle(catalog: CatalogState, now: Long = nowMillis()): String {
    // While refreshing, this replaces the whole subtitle, including any error line.
    if (catalog.refreshing) return "Refreshing…"

    val parts = buildList {
        add("${formatInteger(catalog.modelCount.toLong())} models")
        add(catalogSourceLabel(catalog.source))
        // With no fetch time the age is left out.
        catalog.fetchedAt?.let { add(ageLabel(it, now)) }
    }

    val line = parts.joinToString(" · ")
    // A failed refresh is shown on its own line below the summary.
    return if (catalog.error != null) "$line\nCouldn't refresh: ${catalog.error}" else line
}

/** "just now", "38 min ago", "2 h ago", "3 days ago". */
fun ageLabel(epochMillis: Long, now: Long = nowMillis()): String {
    // Whole minutes, floored at 0 so a future timestamp reads "just now". 90 minutes gives "1 h
    // ago", 47 hours "1 day ago" and 72 hours "3 days ago".
    val minutes = ((now - epochMillis) / 60_000).coerceAtLeast(0)

    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 60 * 24 -> "${minutes / 60} h ago"
        // Kept apart so 24 to 47 hours read "1 day", not "1 days".
        minutes < 60 * 24 * 2 -> "1 day ago"
        else -> "${minutes / (60 * 24)} days ago"
    }
}

fun providerSubtitle(status: ProviderStatus): String {
    val key = if (status.hasKey) "Key saved" else "No key"
    val count = when (status.modelCount) {
        0 -> "no models listed"
        1 -> "1 model"
        else -> "${status.modelCount} models"
    }
    return "$key · $count"
}
