/*
 * Supplies constant slot content for a row of filter chips: a label, a tuning icon sized to the
 * chip's standard icon size, and RowScope button text for a clear-all action.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val filtersTextLambda: @Composable () -> Unit = @Composable {
    Text("Filters")
}

internal val tuneIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.Tune,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
}

internal val clearAllTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Clear all")
}
