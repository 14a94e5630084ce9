/*
 * Collects a new budget in a bottom sheet and passes it to BudgetsViewModel.addBudget. The
 * category list comes from the model's StateFlow, a null category id stands for overall spending,
 * and the typed limit is parsed on each recomposition. Add is enabled only while the limit parses
 * to a finite number above zero. The name is passed as typed, without trimming, and the sheet
 * closes right after addBudget is called.
 */
package codes.tashif.paisa.ui.budgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.components.CategoryPicker
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * Add a budget for this month: one expense category or overall spending (no category), a limit
 * above zero and an optional name.
 */
@Composable
fun AddBudgetSheet(onDismiss: () -> Unit, model: BudgetsViewModel = koinViewModel()) {
    // collectAsState reads the StateFlow's current value first, so the picker starts with whatever
    // categories the model already holds.
    val categories by model.categories.collectAsState()
    // Null is the default and means overall spending; the chip below and the picker both write to
    // this same value.
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var amountText by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // The limit is the trimmed text as a Double, kept only if it is above zero and finite. For
    // example, " 250 " gives 250.0, while "0", "-5", "NaN" and "1e400" (which parses to Infinity)
    // all give null.
    val amount = amountText.trim().toDoubleOrNull()?.takeIf { it > 0 && !it.isInfinite() }
    val haptics = rememberHaptics()

    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = MaterialTheme.spacing.large)
                .padding(bottom = MaterialTheme.spacing.large),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("New budget", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // This chip is selected exactly when no category is chosen, and tapping it clears any
            // picked category.
            FilterChip(
                selected = categoryId == null,
                onClick = { haptics.tick(); categoryId = null },
                label = { Text("Overall spending") },
            )
            // Only categories matching the "expense" filter type are offered; picking one replaces
            // the overall choice.
            CategoryPicker(
                categories = categories,
                selectedCategoryId = categoryId,
                onSelect = { haptics.tick(); categoryId = it },
                filterType = "expense",
            )
            // The field is flagged only when it holds text that fails the rules, so an empty field
            // is not shown in red.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                modifier = Modifier.fillMaxWidth(),
                label = monthlyLimitLabel,
                isError = amountText.isNotBlank() && amount == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name (optional)") },
                singleLine = true,
            )
            // The elvis return exits the click lambda before addBudget and onDismiss when amount
            // is null, which matches the disabled state. Otherwise addBudget receives the selected
            // category (possibly null), the parsed limit and the raw name.
            Button(
                onClick = {
                    haptics.confirm()
                    model.addBudget(categoryId, amount ?: return@Button, name)
                    onDismiss()
                },
                enabled = amount != null,
                modifier = Modifier.fillMaxWidth(),
                content = addBudgetButtonContent,
            )
        }
    }
}
