/*
 * Provides the fixed labels and icons for a filter sheet: reset, apply and cancel button text, min
 * and max labels, and date-range and check icons. Each is a top-level composable lambda, so every
 * caller shares one instance. The button texts take a RowScope receiver to fit button content
 * slots.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val resetTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Reset")
}

internal val dateRangeIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.DateRange,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
}

internal val checkIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = null,
        modifier = Modifier.size(FilterChipDefaults.IconSize),
    )
}

internal val minTextLambda: @Composable () -> Unit = @Composable {
    Text("Min")
}

internal val maxTextLambda: @Composable () -> Unit = @Composable {
    Text("Max")
}

internal val applyTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Apply")
}

internal val cancelTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel")
}
