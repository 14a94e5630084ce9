/*
 * Keeps the merchant mappings screen's delete icon as one composable lambda on an object, built
 * once and shared.
 */
package codes.tashif.paisa.ui.categories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MerchantMappingsScreenComposableSingletons {
  internal val deleteMappingIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Rounded.Delete,
          contentDescription = "Delete mapping")
  }
}
