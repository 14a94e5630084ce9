/*
 * Keeps the Stop button's semibold text as one top-level lambda, so a single instance is reused
 * across recompositions.
 */
package codes.tashif.paisa.ui.quickadd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val stopButtonContent: @Composable RowScope.() -> Unit = {
                Text("Stop", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
