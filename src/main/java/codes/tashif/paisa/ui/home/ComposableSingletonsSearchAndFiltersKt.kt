/*
 * Holds the search field's placeholder text and an empty ColumnScope content slot for the search
 * bar.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val searchPlaceholderTextLambda: @Composable () -> Unit = @Composable {
    Text("Search transactions…")
}

internal val searchBarContentLambda: @Composable ColumnScope.() -> Unit = @Composable {
}
