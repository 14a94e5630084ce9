/*
 * Holds two reusable composable label lambdas, for editing and removing a split, each showing a
 * Text within a RowScope receiver.
 */
package codes.tashif.paisa.ui.transaction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$TransactionSplitCardKt` {

    internal val editSplitLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Edit split")
        }

    /**
     * Takes the theme's error color, while the edit label keeps the default text color.
     */
    internal val removeSplitLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Remove split",
                color = MaterialTheme.colorScheme.error
            )
        }

}
