/*
 * Supplies Android versions of UI helpers: the screen width in dp, read from the current
 * Configuration, and the launcher icon painter.
 */
package codes.tashif.paisa.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import codes.tashif.paisa.R

/** Live width at runtime, using the platform-specific configuration. */
@Composable
fun windowWidthDp(): Int = LocalConfiguration.current.screenWidthDp

@Composable
fun appIconPainter(): Painter = painterResource(R.drawable.ic_launcher_legacy)
