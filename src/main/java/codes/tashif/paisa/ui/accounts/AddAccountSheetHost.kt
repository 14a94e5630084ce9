/*
 * Collects a new account's details in a bottom sheet and hands the finished Account to
 * AccountsViewModel.addAccount. Every field lives in plain remembered state. The parsed balance,
 * the parsed limit and the form's validity are recomputed from that state on each recomposition,
 * so the error flags and the Add button's enabled state always match the current text. Pressing
 * Add builds the Account, starts the insert and closes the sheet in the same click; the insert and
 * its snackbar complete afterwards in the view model's scope.
 */
package codes.tashif.paisa.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import codes.tashif.paisa.data.Account
import codes.tashif.paisa.ui.components.AccountVisuals
import codes.tashif.paisa.ui.components.AdaptiveSheet
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing
import org.koin.compose.viewmodel.koinViewModel

/**
 * These strings are used both as the chip labels and as the stored account type. The first entry
 * is the default selection, and "Credit Card" must match the literal compared in isCard exactly.
 */
private val accountTypes = listOf("Bank Account", "Credit Card", "Debit Card", "Wallet", "UPI", "Cash")

/**
 * The add-account sheet: name, type, bank, last 4 digits, balance and, for credit cards, the
 * limit. A blank balance is 0; Add stays disabled until the name is set and the numbers read.
 */
@Composable
fun AddAccountSheetHost(onDismiss: () -> Unit, model: AccountsViewModel = koinViewModel()) {
    // Held with remember rather than rememberSaveable, so these values last only while the sheet
    // stays in composition.
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(accountTypes.first()) }
    var bank by remember { mutableStateOf("") }
    var last4 by remember { mutableStateOf("") }
    var balanceText by remember { mutableStateOf("") }
    var limitText by remember { mutableStateOf("") }
    val haptics = rememberHaptics()
    // A blank field counts as 0.0 and is valid. Any other text goes through
    // parseManualBalanceInput, and a null result marks the balance as invalid; that null drives
    // both the field's error state and valid.
    val balance = if (balanceText.isBlank()) 0.0 else parseManualBalanceInput(balanceText)
    val isCard = type == "Credit Card"
    // The limit is null when the type is not a credit card or the field is blank, and otherwise it
    // is the trimmed text parsed as a Double. For example, "50000" gives 50000.0 and "50k" gives
    // null. Text typed before switching away from Credit Card is kept but ignored.
    val limit = if (!isCard || limitText.isBlank()) null else limitText.trim().toDoubleOrNull()
    // Worked cases: with name "HDFC", a blank balance and type Wallet, the form is valid. With
    // type Credit Card and limit "abc", it is invalid. With type Cash and leftover limit text
    // "abc", it is valid, because the limit field is hidden and ignored.
    val valid = name.isNotBlank() && balance != null && (limitText.isBlank() || !isCard || limit != null)

    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = MaterialTheme.spacing.large)
                .padding(bottom = MaterialTheme.spacing.large),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
        ) {
            Text("Add account", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small)) {
                accountTypes.forEach { option ->
                    FilterChip(
                        selected = option == type,
                        onClick = { haptics.tick(); type = option },
                        label = { Text(option) },
                        leadingIcon = { Icon(AccountVisuals.icon(option), null, Modifier.size(18.dp)) },
                    )
                }
            }
            OutlinedTextField(bank, { bank = it }, Modifier.fillMaxWidth(), label = { Text("Bank (optional)") }, singleLine = true)
            // Non-digits are dropped and the result is cut to four characters, so pasting "12-34
            // 5678" yields "1234".
            OutlinedTextField(
                last4,
                { last4 = it.filter(Char::isDigit).take(4) },
                Modifier.fillMaxWidth(),
                label = { Text("Last 4 digits (optional)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // A blank balance is never shown as an error, because it parses as 0.0.
            OutlinedTextField(
                balanceText,
                { balanceText = it },
                Modifier.fillMaxWidth(),
                label = { Text("Current balance") },
                supportingText = { ManualBalanceInputHint() },
                isError = balance == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The credit-limit field is composed only for the credit-card type; its text stays in
            // state when the type changes.
            if (isCard) {
                OutlinedTextField(
                    limitText,
                    { limitText = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Credit limit (optional)") },
                    isError = limitText.isNotBlank() && limit == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            // The Account is built from the trimmed name, a blank bank as null, empty last-4 as
            // null, and the parsed limit. The "?: 0.0" is never reached while the button is
            // enabled, because valid requires a non-null balance. onDismiss runs right after
            // addAccount returns, which is before the launched insert finishes.
            Button(
                onClick = {
                    haptics.confirm()
                    model.addAccount(
                        Account(
                            name = name.trim(),
                            type = type,
                            openingBalance = balance ?: 0.0,
                            bankName = bank.trim().ifEmpty { null },
                            accountLast4 = last4.ifEmpty { null },
                            creditLimit = limit,
                        ),
                    )
                    onDismiss()
                },
                enabled = valid,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add account") }
        }
    }
}
