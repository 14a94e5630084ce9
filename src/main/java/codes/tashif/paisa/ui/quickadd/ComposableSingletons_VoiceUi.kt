/*
 * Supplies the icons for the voice recording controls as top-level lambdas, each created once.
 * Every icon has a content description because the icons stand alone without visible text.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val discardIcon: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.Close, contentDescription = "Discard recording",
            )
        }

internal val doneIcon: @Composable () -> Unit = {
            Icon(
                Icons.Rounded.Check, contentDescription = "Done recording",
            )
        }

/**
 * This icon is shrunk to 18.dp, while the discard and done icons keep the Icon default size.
 */
internal val removeVoiceIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Rounded.Close,
                    contentDescription = "Remove voice note",
                    modifier = Modifier.size(18.dp),
                )
            }
