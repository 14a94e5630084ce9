/*
 * Gives Compose callers the current configuration's screen height in dp.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun screenHeightDp(): Int = LocalConfiguration.current.screenHeightDp
