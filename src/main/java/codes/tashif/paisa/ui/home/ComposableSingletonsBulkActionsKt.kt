/*
 * Holds fixed icon and label content for a bulk-selection bar and a delete confirmation. Each item
 * is a top-level composable lambda that is created once and handed to slot parameters. The
 * RowScope-receiver lambdas fit button content slots, and the plain ones fit icon or title slots.
 */
package codes.tashif.paisa.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val stopSelectingIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Stop selecting",
    )
}

internal val deleteIconLambda: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = "Delete",
    )
}

internal val deleteButtonTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Delete")
}

internal val cancelButtonTextLambda: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancel")
}

internal val deleteOutlineIconLambda: @Composable () -> Unit = @Composable {
    // The null content description marks this icon as decorative, so accessibility services skip
    // it.
    Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null)
}
