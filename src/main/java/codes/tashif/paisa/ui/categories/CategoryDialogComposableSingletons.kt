/*
 * Stores the category dialog's fixed button bodies, field labels and placeholder as composable
 * lambdas on one object, so each is built once when the object loads and then shared by every
 * caller.
 */
package codes.tashif.paisa.ui.categories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CategoryDialogComposableSingletons {
  /**
   * The RowScope receiver gives this lambda the type Material3 buttons take for their content
   * slot.
   */
  internal val saveButtonContent: @Composable (RowScope.() -> Unit) = {
      Text(text = "Save")
  }

  internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
      Text(text = "Cancel")
  }

  internal val nameLabel: @Composable () -> Unit = {
      Text(text = "Name")
  }

  internal val emojiLabel: @Composable () -> Unit = {
      Text(text = "Emoji")
  }

  internal val emojiPlaceholder: @Composable () -> Unit = {
      Text(text = "Type one, or pick below")
  }

  /**
   * The error color is read from MaterialTheme when the lambda composes, so it follows the active
   * theme.
   */
  internal val deleteButtonContent: @Composable (RowScope.() -> Unit) = {
      Text(text = "Delete category", color = MaterialTheme.colorScheme.error)
  }
}
