/*
 * Renders the About screen from shared Compose UI: an identity card, a privacy section describing
 * where data is kept, a help section and a list of project links. AboutScreen reads the version
 * from the injected AppPlatform, passes it to AppIdentity, and builds each group of SettingsItem
 * rows inside a SettingsGroup, giving each row its position in the group and a tone from rowTone.
 * Every external row goes through one openUrl lambda, so a URI the handler cannot open is dropped
 * without crashing. Back presses from the system and from the header both call the same onBack.
 */
package codes.tashif.paisa.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.ui.app.AppPlatform
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.SettingsItem
import codes.tashif.paisa.ui.components.SettingsSectionLabel
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.rowTone
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.platform.isWebPlatform
import codes.tashif.paisa.ui.sms.smsImportSupported
import codes.tashif.paisa.ui.theme.spacing
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import codes.tashif.paisa.resources.Res
import codes.tashif.paisa.resources.ic_launcher_legacy

/**
 * Base repository address; the issues, releases and license rows build their URLs by appending a
 * path to this value.
 */
private const val REPO = "https://github.com/example-user/Paisa"

/**
 * About: a concrete account of where the user's data goes, then the project links.
 */

@Composable
fun AboutScreen(onBack: () -> Unit, onReplayOnboarding: () -> Unit = {}) {
    // AppPlatform comes from the Koin graph, so the screen needs a binding for it wherever it is
    // shown.
    val platform: AppPlatform = koinInject()
    val version = platform.versionName
    val uriHandler = LocalUriHandler.current
    // runCatching catches any exception from openUri, so a link with no handler or a bad URI does
    // nothing and returns no error to the caller.
    val openUrl: (String) -> Unit = { url -> runCatching { uriHandler.openUri(url) } }

    // Registers the same onBack as the header so that the system back gesture and the header arrow
    // leave the screen the same way.
    PlatformBackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "About", onBack = onBack)
        // The padding modifiers come after verticalScroll, so they pad the scrolling content
        // rather than the viewport, and the bottom space scrolls into view below the last item.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            AppIdentity(version)

            SettingsSectionLabel("Where your data goes")
            // Rows are Triple(icon, title, subtitle) values built at composition time, so the list
            // length depends on the platform flags rather than being fixed.
            val privacyRows = buildList {
                add(
                    Triple(
                        Icons.Rounded.Storage,
                        "On this device",
                        if (isWebPlatform) {
                            "Transactions live in this browser's private storage. No account, no analytics."
                        } else {
                            "Transactions live in a database on this phone. No account, no analytics."
                        },
                    ),
                )
                // The SMS row is added only where SMS import is supported, so the list has three
                // or four entries. Any positions or tones derived from the list follow the actual
                // count.
                if (smsImportSupported) {
                    add(
                        Triple(
                            Icons.Rounded.Sms,
                            "Bank SMS",
                            "Read and parsed on the phone. The messages never leave it.",
                        ),
                    )
                }
                add(
                    Triple(
                        Icons.Rounded.CloudSync,
                        "Backup and sync",
                        "Only to the Google Drive, Nextcloud or file you pick. " +
                            "AES-256-GCM encrypted when you set a password.",
                    ),
                )
                add(
                    Triple(
                        Icons.Rounded.AutoAwesome,
                        "AI",
                        "Off until you add a key. Only what you send, like a note, receipt or " +
                            "statement, goes to the provider you chose.",
                    ),
                )
            }
            SettingsGroup {
                // groupPositionOf gets the live list size, so the first and last rows are marked
                // correctly in both cases. With three rows, the indices are 0, 1 and 2 out of 3.
                // With four rows, the "AI" row becomes index 3 of 4.
                privacyRows.forEachIndexed { i, (icon, title, subtitle) ->
                    SettingsItem(
                        title = title,
                        subtitle = subtitle,
                        icon = icon,
                        position = groupPositionOf(i, privacyRows.size),
                        containerColor = rowTone(i).container,
                        contentColor = rowTone(i).content,
                    )
                }
            }

            SettingsSectionLabel("Help")
            SettingsGroup {
                // The Help group's positions are hard-coded as index 0 and 1 out of 2. Adding or
                // removing a row here means updating every groupPositionOf call in this group.
                SettingsItem(
                    title = "Run setup again",
                    subtitle = "Currency, theme and SMS access, then shortcuts to get going",
                    icon = Icons.Rounded.Replay,
                    position = groupPositionOf(0, 2),
                    containerColor = rowTone(0).container,
                    contentColor = rowTone(0).content,
                    onClick = onReplayOnboarding,
                )
                // This row uses the error container colours instead of a rowTone, so it stands
                // apart from the other rows, and it opens the repository's issues page.
                SettingsItem(
                    title = "Report a problem",
                    subtitle = "Open an issue on GitHub",
                    icon = Icons.Rounded.BugReport,
                    position = groupPositionOf(1, 2),
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    onClick = { openUrl("$REPO/issues") },
                    trailing = { ExternalIcon() },
                )
            }

            SettingsSectionLabel("Project")
            // Each LinkRow carries an icon, a title, a subtitle and the URL that the row's click
            // passes to openUrl.
            val links = listOf(
                LinkRow(Icons.Rounded.Code, "Source code", "github.com/example-user/Paisa", REPO),
                LinkRow(Icons.Rounded.SystemUpdate, "Updates", "Releases on GitHub, or the F-Droid repo", "$REPO/releases/latest"),
                LinkRow(Icons.Rounded.Gavel, "License", "AGPL-3.0", "$REPO/blob/master/LICENSE"),
                LinkRow(
                    Icons.Rounded.Handshake,
                    "Bank SMS parsers",
                    "From PennyWise AI Tracker by example-author",
                    "https://github.com/example-author/lanberio-tracker",
                ),
            )
            SettingsGroup {
                // The tone index is shifted by one: the four links use rowTone(1) through
                // rowTone(4), while the privacy rows start at rowTone(0). The position still uses
                // the unshifted i, so the first and last links are placed correctly in the group.
                links.forEachIndexed { i, link ->
                    SettingsItem(
                        title = link.title,
                        subtitle = link.subtitle,
                        icon = link.icon,
                        position = groupPositionOf(i, links.size),
                        containerColor = rowTone(i + 1).container,
                        contentColor = rowTone(i + 1).content,
                        onClick = { openUrl(link.url) },
                        trailing = { ExternalIcon() },
                    )
                }
            }

            // This spacer separates the closing note from the last group; the note gets its own
            // small horizontal padding on top of the column's padding.
            Spacer(Modifier.height(MaterialTheme.spacing.large))
            Text(
                "Built with Kotlin Multiplatform and Compose Multiplatform. " +
                    "One codebase for Android and the web.",
                Modifier.padding(horizontal = MaterialTheme.spacing.small),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A trailing marker shared by every row that leaves the app. Its content description tells screen
 * readers that a tap opens the browser.
 */
@Composable
private fun ExternalIcon() {
    Icon(
        Icons.AutoMirrored.Rounded.OpenInNew,
        contentDescription = "Opens in the browser",
        Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The identity card: name, version and tagline. */
@OptIn(ExperimentalResourceApi::class)
@Composable
private fun AppIdentity(version: String) {
    // The card fills the width and uses the primary container colour, and each text inside uses
    // onPrimaryContainer for contrast.
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Row(Modifier.padding(MaterialTheme.spacing.large), verticalAlignment = Alignment.CenterVertically) {
            // The 64 dp Surface clips the launcher image to the large shape. The image has no
            // content description because the app name is printed beside it.
            Surface(Modifier.size(64.dp), shape = MaterialTheme.shapes.large) {
                Image(
                    painter = painterResource(Res.drawable.ic_launcher_legacy),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.width(MaterialTheme.spacing.medium))
            // weight(1f) gives the text column all the row width left after the 64 dp icon and the
            // spacer, so long lines wrap instead of pushing the icon out.
            Column(Modifier.weight(1f)) {
                Text(
                    "Paisa",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // The icon and the label both branch on isWebPlatform. For example, a version of
                // 1.2 on the web reads "Version 1.2 · Web" next to the code icon, while on Android
                // it reads "Version 1.2 · Android" next to the phone icon.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        if (isWebPlatform) Icons.Rounded.Code else Icons.Rounded.PhoneAndroid,
                        null,
                        Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Version $version · ${if (isWebPlatform) "Web" else "Android"}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                // The tagline uses onPrimaryContainer at 0.8 alpha, so it reads as secondary to
                // the name and version above it.
                Text(
                    "An expense tracker that keeps your data with you.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                )
            }
        }
    }
}
