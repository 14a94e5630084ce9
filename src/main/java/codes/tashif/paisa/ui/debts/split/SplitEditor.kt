package codes.tashif.paisa.ui.debts.split

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import codes.tashif.paisa.ai.BillScanService
import codes.tashif.paisa.core.AppLockGuard
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.components.PillTabs
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.statement.rememberPhotoPicker
import codes.tashif.paisa.ui.theme.expenseRed
import codes.tashif.paisa.ui.theme.spacing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import kotlin.math.abs

/**
 * Bill-splitting editor: who's in, how the total is divided, and the
 * per-person entry fields. Driven by a [SplitPlan] the host owns.
 */
@Composable
fun SplitEditor(
    people: List<DebtPersonBalance>,
    plan: SplitPlan,
    onPlanChange: (SplitPlan) -> Unit,
    outcome: SplitOutcome,
    currency: String,
    modifier: Modifier = Modifier,
    /** Called with a bill's printed total when the scan read one. */
    onScannedTotal: (Double) -> Unit = {},
) {
    // The scope is tied to this composition, so leaving the editor cancels a scan that is still
    // running.
    val scope = rememberCoroutineScope()
    val billScanService = koinInject<BillScanService>()
    val snackbars = koinInject<SnackbarManager>()
    val lock = koinInject<AppLockGuard>()

    // Read through rememberUpdatedState so a scan that finishes later applies
    // to the latest plan and callbacks, not the ones captured when it started.
    val currentPlan by rememberUpdatedState(plan)
    val currentOnPlanChange by rememberUpdatedState(onPlanChange)
    val currentOnScannedTotal by rememberUpdatedState(onScannedTotal)
    var reading by remember { mutableStateOf(false) }

    // The first picked photo is scanned and its items replace the plan's items.
    val openPhotos =
        rememberPhotoPicker { files ->
            files.firstOrNull()?.let { source ->
                scope.launch {
                    reading = true
                    try {
                        val result = billScanService.scan(source)
                        val newItems =
                            result.items.map { item ->
                                codes.tashif.paisa.ui.debts.split.BillItem(
                                    name = item.name,
                                    amountText = plain(item.amount),
                                )
                            }
                        // The scanned items replace any existing items rather than being appended,
                        // and the mode switches to ITEMS so they are what gets edited.
                        currentOnPlanChange(
                            currentPlan.copy(
                                mode = SplitMode.ITEMS,
                                items = newItems,
                            ),
                        )
                        // The host's total changes only when the scan read a printed total. A null
                        // total leaves it as it was.
                        result.total?.let { currentOnScannedTotal(it) }
                        // The singular wording is used only for exactly one item. No items reads
                        // "Read 0 items".
                        snackbars.show(
                            if (newItems.size ==
                                1
                            ) {
                                "Read 1 item"
                            } else {
                                "Read ${newItems.size} items"
                            },
                        )
                    } catch (e: CancellationException) {
                        // The generic catch below would otherwise swallow cancellation. Rethrowing
                        // it lets the coroutine stop when the scope is cancelled, for example when
                        // the editor leaves the composition.
                        throw e
                    } catch (e: Exception) {
                        // The exception's own message is shown when it has text, and the generic
                        // wording is used otherwise.
                        snackbars.show(
                            e.message?.takeIf { it.isNotBlank() } ?: "Couldn't read that bill",
                        )
                    } finally {
                        // This runs on success, failure and cancellation alike, so a failed or
                        // cancelled scan can never leave scanBill refusing taps.
                        reading = false
                    }
                }
            }
        }

    /** Opens the photo picker for a bill scan. */
    fun scanBill() {
        // Ignore taps while a scan is still running.
        if (reading) return
        // The check runs before the picker opens, so the user is never sent to pick a photo that
        // cannot be scanned.
        if (!billScanService.canRun()) {
            // Scanning needs a configured AI provider.
            snackbars.show("Add an AI provider in Settings before scanning a bill")
            return
        }
        // The picker leaves the app; tell the app lock before it opens.
        lock.onExternalActivityLaunched()
        openPhotos()
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
    ) {
        SplitPeoplePicker(
            people = people,
            plan = plan,
            onPlanChange = onPlanChange,
            currency = currency,
        )

        val modes =
            listOf(
                "Equal" to SplitMode.EQUAL,
                "Amount" to SplitMode.CUSTOM,
                "%" to SplitMode.PERCENT,
                "Items" to SplitMode.ITEMS,
            )
        // Picking the mode that is already active does nothing, so entered texts are not rebuilt.
        // The conversions receive the current outcome so they can seed the new mode's fields from
        // the amounts shown now.
        val onModeChange =
            remember(plan, outcome, onPlanChange) {
                { mode: SplitMode ->
                    if (mode != plan.mode) {
                        onPlanChange(
                            when (mode) {
                                SplitMode.CUSTOM -> plan.toCustom(outcome)
                                // Percent conversion also receives the outcome's total to base the
                                // percentages on.
                                SplitMode.PERCENT -> plan.toPercent(outcome, outcome.total())
                                else -> plan.copy(mode = mode)
                            },
                        )
                    }
                }
            }
        PillTabs(options = modes, selected = plan.mode, onSelect = onModeChange)

        // One entry per picked person, plus you when included.
        val entries = plan.people.map { it.key to it.name } + if (plan.includeMe) listOf(SplitPlan.ME_KEY to "Your share") else emptyList()

        when (plan.mode) {
            SplitMode.EQUAL -> {} // nothing to enter
            SplitMode.CUSTOM -> {
                // These lambdas are remembered per plan, so the fields always read and write the
                // current plan's texts.
                val valueOf = remember(plan) { { key: String -> plan.customText[key].orEmpty() } }
                val onValue =
                    remember(plan, onPlanChange) {
                        { key: String, text: String ->
                            onPlanChange(plan.copy(customText = plan.customText + (key to text)))
                        }
                    }
                ShareFields(entries, prefix = currency, valueOf = valueOf, onValue = onValue)
                ShareRemainder(outcome, currency)
            }
            SplitMode.PERCENT -> {
                val valueOf = remember(plan) { { key: String -> plan.percentText[key].orEmpty() } }
                val onValue =
                    remember(plan, onPlanChange) {
                        { key: String, text: String ->
                            onPlanChange(plan.copy(percentText = plan.percentText + (key to text)))
                        }
                    }
                ShareFields(entries, suffix = "%", valueOf = valueOf, onValue = onValue)
                val total = plan.percentTotal
                Text(
                    text = "${percentText(total)}%",
                    color =
                        if (total > 100.005) {
                            expenseRed
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    style = MaterialTheme.typography.bodyMedium,
                )
                ShareRemainder(outcome, currency)
            }
            // reading is passed through so the items editor can reflect a scan in progress. Its
            // scan action goes through scanBill, so the running-scan and provider checks always
            // apply.
            SplitMode.ITEMS -> SplitItemsEditor(plan, outcome, currency, reading, onPlanChange, ::scanBill)
        }
    }
}

/** One amount or percent field per entry. */
@Composable
private fun ShareFields(
    entries: List<Pair<String, String>>,
    prefix: String? = null,
    suffix: String? = null,
    valueOf: (String) -> String,
    onValue: (String, String) -> Unit,
) {
    entries.forEach { (key, name) ->
        val value = valueOf(key)
        // onValue is rebuilt on every plan change, so this handler is rebuilt along with it.
        val onChange =
            remember(key, onValue) {
                { raw: String ->
                    // Accept only empty text or text that parses as a number.
                    if (raw.isEmpty() || raw.toDoubleOrNull() != null) onValue(key, raw)
                }
            }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(name) },
            prefix = prefix?.let { { Text(it) } },
            suffix = suffix?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
}

/** Shows how much of the total is still unassigned, or how far the shares go over it. */
@Composable
private fun ShareRemainder(
    outcome: SplitOutcome,
    currency: String,
) {
    // Anything under half a cent either way counts as balanced and shows nothing. A left of 0.004
    // is hidden, while 0.01 shows as left.
    if (abs(outcome.left) < 0.005) return
    val text =
        if (outcome.left > 0) {
            "${formatMoney(currency, outcome.left)} left"
        } else {
            "${formatMoney(currency, -outcome.left)} over the total"
        }
    Text(
        text = text,
        color = if (outcome.left > 0) MaterialTheme.colorScheme.onSurfaceVariant else expenseRed,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The resulting split as label/amount rows.
 *
 * Without a payer, each person with a positive share is listed as owing it;
 * with a payer, the single row is what you owe them. Your own share is added
 * when it is positive. Nothing is shown when there are no rows.
 */
@Composable
fun SplitPreview(
    outcome: SplitOutcome,
    currency: String,
    modifier: Modifier = Modifier,
    /** The person who paid, when it wasn't you. */
    payer: SplitPerson? = null,
) {
    val rows =
        // Only people who actually owe something.
        buildList {
            if (payer == null) {
                // Zero and negative shares are dropped, so only people who owe something get a
                // row.
                outcome.shares.filter { it.amount > 0.0 }.forEach { share ->
                    add("${share.person.name} owes" to share.amount)
                }
            } else if (outcome.myShare > 0.0) {
                add("You owe ${payer.name}" to outcome.myShare)
            }
            // This row is added with or without a payer. With a payer, the same amount therefore
            // appears both as what you owe and as your share.
            if (outcome.myShare > 0.0) add("Your share" to outcome.myShare)
        }
    if (rows.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        rows.forEach { (label, amount) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    formatMoney(currency, amount),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** User-facing text for a split problem, or null when there is none. */
fun splitProblemText(problem: SplitProblem?): String? =
    when (problem) {
        SplitProblem.NO_TOTAL -> "Enter the total first"
        SplitProblem.NO_PEOPLE -> "Pick who you're splitting with"
        SplitProblem.NOTHING_ASSIGNED -> "Nothing is assigned yet"
        SplitProblem.OVER_TOTAL -> "The shares are more than the total"
        SplitProblem.NEEDS_ME -> "Turn on Include me when someone else paid"
        null -> null
    }
