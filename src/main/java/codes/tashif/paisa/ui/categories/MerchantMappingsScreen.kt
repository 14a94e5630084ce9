/*
 * Lists the merchant rules from CategoriesViewModel as one grouped block, each row with a delete
 * button. merchantMappings is collected as state, so the list redraws whenever the view model
 * emits. Deleting a row only asks the view model to remove the rule by merchant name; the row goes
 * away when the updated list arrives. The back gesture and the header's arrow both call onClose.
 * An empty list shows only the header and a hint.
 */
package codes.tashif.paisa.ui.categories

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import codes.tashif.paisa.ui.components.DetailHeader
import codes.tashif.paisa.ui.components.EmptyState
import codes.tashif.paisa.ui.components.SettingsGroup
import codes.tashif.paisa.ui.components.groupPositionOf
import codes.tashif.paisa.ui.components.groupShape
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.platform.PlatformBackHandler
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * The merchant → category rules, made when a transaction's category is changed. Each can be
 * deleted; new transactions from that merchant then keep the category they are parsed with.
 */
@Composable
fun MerchantMappingsScreen(onClose: () -> Unit, viewModel: CategoriesViewModel = koinViewModel()) {
    // collectAsState with no initial value needs a StateFlow, so the first frame already uses the
    // flow's current list.
    val mappings by viewModel.merchantMappings.collectAsState()
    val haptics = rememberHaptics()
    // Routes the system back action to onClose, the same as the header arrow.
    PlatformBackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize()) {
        DetailHeader(title = "Merchant rules", onBack = onClose)
        if (mappings.isEmpty()) {
            EmptyState("No rules yet", "Change a transaction's category to remember it for that merchant")
            // Leaves the column's lambda after the hint, so the scrolling list below is never
            // composed for an empty list.
            return@Column
        }
        // navigationBarsPadding plus the extra bottom padding keep the last rule clear of the
        // navigation bar when scrolled to the end.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(horizontal = MaterialTheme.spacing.medium)
                .padding(bottom = MaterialTheme.spacing.extraLarge),
        ) {
            SettingsGroup {
                mappings.forEachIndexed { index, mapping ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = groupShape(groupPositionOf(index, mappings.size)),
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Row(
                            Modifier.padding(start = MaterialTheme.spacing.medium, end = MaterialTheme.spacing.extraSmall),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Weighted so the texts take all width left over after the delete
                            // button, which keeps the button at the row's end.
                            Column(Modifier.weight(1f).padding(vertical = MaterialTheme.spacing.small)) {
                                Text(mapping.merchantName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${mapping.categoryName} · ${mapping.categoryType}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Rules are removed by merchant name, so that name is the key. The
                            // reject haptic fires before the delete request.
                            IconButton(
                                onClick = { haptics.reject(); viewModel.deleteMerchantMapping(mapping.merchantName) },
                                content = MerchantMappingsScreenComposableSingletons.deleteMappingIcon,
                            )
                        }
                    }
                }
            }
        }
    }
}
