package codes.tashif.paisa.ui.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import codes.tashif.paisa.ai.ladder.AiService
import codes.tashif.paisa.ui.platform.PlatformBackHandler

/**
 * The AI entry point. Switches between the overview, a provider detail screen and a per-`AiService`
 * fallback ladder screen, and decides what system back does: inside a detail screen it returns to
 * the overview; from the overview it calls [onBack].
 */
@Composable
fun AiScreen(onBack: () -> Unit) {
    // The current sub-screen is kept as a flat String: "overview", "ladder:<serviceId>", or
    // "provider:<providerId>".
    var subScreen by rememberSaveable { mutableStateOf("overview") }
    // Shared by the back handler and both detail screens, so every way out of a detail screen
    // lands on the overview.
    val openOverview = { subScreen = "overview" }
    // System back from the overview behaves like the overview's own back action.
    PlatformBackHandler(onBack = {
        if (subScreen == "overview") onBack() else openOverview()
    })

    // Any value matching neither prefix, including "overview", falls through to the overview
    // screen.
    when {
        subScreen.startsWith("provider:") -> AiProviderScreen(
            providerId = subScreen.removePrefix("provider:"),
            onBack = openOverview,
        )
        subScreen.startsWith("ladder:") -> AiLadderScreen(
            service = AiService.fromId(subScreen.removePrefix("ladder:")),
            onBack = openOverview,
        )
        else -> AiOverviewScreen(
            onBack = onBack,
            onOpenProvider = { subScreen = "provider:$it" },
            onOpenLadder = { subScreen = "ladder:${it?.id ?: "default"}" },
        )
    }
}
