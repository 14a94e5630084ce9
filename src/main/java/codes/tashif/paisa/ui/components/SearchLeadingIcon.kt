package codes.tashif.paisa.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Leading icon for a search field.
 *
 * Shows a static [Icons.Rounded.Search] while the query is empty and swaps
 * to a tap-to-clear [Icons.Rounded.Close] once the user starts typing. The
 * close button invokes [onClear].
 */
@Composable
fun SearchLeadingIcon(
    query: String,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Only a truly empty query shows the search icon; a query of just spaces counts as typed text
    // and gets the clear button.
    if (query.isEmpty()) {
        // This icon is not clickable, so it is given no content description.
        Icon(
            Icons.Rounded.Search,
            contentDescription = null,
            modifier = modifier,
            tint = tint,
        )
    } else {
        // The modifier goes on the button rather than the inner icon, so any size or padding
        // applies to the whole touch target.
        IconButton(onClick = onClear, modifier = modifier) {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "Clear search",
                tint = tint,
            )
        }
    }
}
