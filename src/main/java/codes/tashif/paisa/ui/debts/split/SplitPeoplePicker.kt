/*
 * Renders the people half of a split: a scrolling chip row for the current plan, a search field,
 * and a result list that appears only while the trimmed query is non-empty. The query lives in
 * local remembered state, but the plan belongs to the caller. Every change goes out through
 * onPlanChange and shows here only once the caller passes a new plan back. Matches, exactExists
 * and addQuick are rebuilt from query, people and plan on each recomposition, so the chips, the
 * rows and the Done key always agree.
 */
package codes.tashif.paisa.ui.debts.split

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.ui.format.debtStatus
import codes.tashif.paisa.ui.format.formatMoney
import codes.tashif.paisa.ui.haptics.rememberHaptics
import codes.tashif.paisa.ui.theme.spacing

import java.util.Locale

import kotlin.math.abs

/**
 * Who is being split with: a type-to-search picker instead of a chip wall.
 *
 * **Type-to-search.** Typing `che` lists the matching people below the field, sorted
 * prefix-matches first, then contains.
 *
 * **Add new inline.** A typed name with no match, or the explicit "Add" row, adds the
 * person to the split. A name that matches an existing debtor reuses that person;
 * otherwise a [SplitPerson] with a null id is created locally.
 *
 * **Capped.** Only the top [MAX_RESULTS] matches show, with a hint to refine the query.
 *
 * Toggling someone here reports the updated plan through [onPlanChange].
 */
@Composable
fun SplitPeoplePicker(
  people: List<DebtPersonBalance>,
  plan: SplitPlan,
  onPlanChange: (SplitPlan) -> Unit,
  currency: String,
) {
  val haptics = rememberHaptics()
  // The raw query drives the clear button, while trimmed drives matching. A query of only spaces
  // therefore shows the clear icon but no result list.
  var query by remember { mutableStateOf("") }
  val trimmed = query.trim()

  // sortedWith is stable and false sorts before true, so prefix matches come first and each group
  // keeps the order of people. For example, with query "an", "Anna" (a prefix match) lands before
  // "Dan" (a contains match).
  val matches =
    if (trimmed.isEmpty()) emptyList<DebtPersonBalance>()
    else people.filter { it.person.name.contains(trimmed, ignoreCase = true) }
      .sortedWith(compareBy<DebtPersonBalance> { !it.person.name.startsWith(trimmed, ignoreCase = true) })
  // Both debtors and people already in the plan are checked, ignoring case. An id-less person
  // added earlier by name therefore also hides a second "Add" row for that name.
  val exactExists = people.any { it.person.name.equals(trimmed, true) } ||
    plan.people.any { it.name.equals(trimmed, true) }

  // Each call builds on the plan from the current composition and plays the haptic before
  // reporting the change.
  fun toggle(person: SplitPerson) {
    haptics.tick()
    onPlanChange(plan.toggle(person))
  }

  // Reuses an existing debtor with the same name, otherwise adds a local person with no id.
  fun addNew(name: String) {
    // The reused person takes the debtor's own spelling and id. Typing "anna" with a debtor named
    // "Anna" yields SplitPerson(id of Anna, "Anna").
    val person = people.firstOrNull { it.person.name.equals(name, ignoreCase = true) }?.toPerson()
      ?: SplitPerson(personId = null, name = name)
    // When plan.has already reports the person, the plan is left alone, but the haptic still fires
    // and the query is still cleared.
    if (!plan.has(person)) onPlanChange(plan.copy(people = plan.people + person))
    haptics.tick()
    query = ""
  }

  Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller)) {
    // Current state: "Me" plus every split member as removable input chips.
    Row(
      Modifier
        .horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.smaller),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // This chip flips only includeMe and never touches plan.people. Its avatar always shows "Y".
      InputChip(
        selected = plan.includeMe,
        onClick = { haptics.tick(); onPlanChange(plan.copy(includeMe = !plan.includeMe)) },
        label = { Text("Me") },
        leadingIcon = { Avatar("Y", plan.includeMe) },
        trailingIcon = if (plan.includeMe) {
          {
            Icon(
              Icons.Rounded.Check,
              contentDescription = null,
              modifier = Modifier.size(InputChipDefaults.IconSize),
            )
          }
        } else null,
      )
      // Every member chip is drawn as selected, and tapping one passes a person already in the
      // plan to toggle.
      plan.people.forEach { person ->
        InputChip(
          selected = true,
          onClick = { toggle(person) },
          label = { Text(person.name, maxLines = 1) },
          leadingIcon = { Avatar(person.name, true) },
          trailingIcon = {
            Icon(
              Icons.Rounded.Close,
              contentDescription = "Remove ${person.name}",
              modifier = Modifier.size(InputChipDefaults.IconSize),
            )
          },
        )
      }
      // The hint depends only on plan.people, so it still shows when only "Me" is included.
      if (plan.people.isEmpty()) {
        Text(
          "Add who you split with",
          Modifier.padding(start = 4.dp),
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }

    // The search/add field. Keyboard Done picks the top match, or adds the typed name
    // when nothing matches.
    val addQuick = {
      val top = matches.firstOrNull()
      if (trimmed.isNotEmpty()) {
        // The top match is the first after sorting, so a prefix match wins. Unlike a row tap, Done
        // only toggles when the person is absent, so it never passes an existing member to toggle.
        if (top != null) {
          if (!plan.has(top.toPerson())) toggle(top.toPerson())
          query = ""
        } else {
          // No debtor contains the text here, so addNew finds no debtor to reuse and builds an
          // id-less person.
          addNew(trimmed)
        }
      }
    }
    OutlinedTextField(
      value = query,
      onValueChange = { query = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = { Text(if (people.isEmpty()) "Type a name to add" else "Search or add a person") },
      leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
      trailingIcon = if (query.isNotEmpty()) {
        {
          // Clearing empties trimmed, which hides the result list and the Add row.
          IconButton(onClick = { query = "" }) {
            Icon(Icons.Rounded.Close, contentDescription = "Clear")
          }
        }
      } else null,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { addQuick() }),
      singleLine = true,
      shape = MaterialTheme.shapes.extraLarge,
    )

    // Result list, only while actively searching, so the screen stays calm otherwise.
    AnimatedVisibility(visible = trimmed.isNotEmpty()) {
      ResultList {
        // Only the first MAX_RESULTS matches render, with a divider before every row except the
        // first.
        matches.take(MAX_RESULTS).forEachIndexed { index, b ->
          if (index > 0) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
          }
          // The person is rebuilt from the debtor so plan.has and toggle see the debtor's id as
          // well as the name.
          val person = b.toPerson()
          val selected = plan.has(person)
          // A tap both toggles the person and clears the query, which closes the list.
          ResultRow(
            title = b.person.name,
            subtitle = balanceLine(b, currency),
            avatar = { Avatar(b.person.name, selected, emphasized = true) },
            checked = selected,
            onClick = { toggle(person); query = "" },
          )
        }
        // The Add row appears whenever no exact name exists, even beside partial matches. For
        // example, query "Ann" with debtor "Anna" shows the Anna row plus an Add "Ann" row.
        if (!exactExists) {
          if (matches.isNotEmpty()) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
          }
          ResultRow(
            title = "Add \"$trimmed\"",
            subtitle = "New person in Debts",
            avatar = { NewAvatar() },
            checked = false,
            onClick = { addNew(trimmed) },
          )
        }
        // The count covers only the hidden matches. With 9 matches, 6 rows show and the text reads
        // "3 more match".
        if (matches.size > MAX_RESULTS) {
          Text(
            "${matches.size - MAX_RESULTS} more match. Keep typing to narrow it down.",
            Modifier.padding(MaterialTheme.spacing.small),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
    }
  }
}

/**
 * Caps the number of rendered result rows. The full match count still feeds the overflow hint.
 */
private const val MAX_RESULTS = 6

/**
 * The debtor's id is carried over, which sets chosen debtors apart from people added locally with
 * a null id.
 */
private fun DebtPersonBalance.toPerson(): SplitPerson = SplitPerson(personId = person.id, name = person.name)

private fun balanceLine(p: DebtPersonBalance, currency: String): String {
  val b = p.balance
  // Any balance under half a cent in either direction counts as settled. Otherwise debtStatus gets
  // the signed value and formatMoney the magnitude, so -12.5 becomes debtStatus(-12.5) followed by
  // 12.5 formatted in currency.
  if (abs(b) < 0.005) return "Settled"
  return "${debtStatus(b)} ${formatMoney(currency, abs(b))}"
}

@Composable
private fun ResultList(content: @Composable () -> Unit) {
  Surface(
    Modifier.fillMaxWidth(),
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainerLow,
  ) {
    Column { content() }
  }
}

@Composable
private fun ResultRow(
  title: String,
  subtitle: String?,
  avatar: @Composable () -> Unit,
  checked: Boolean,
  onClick: () -> Unit,
) {
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = MaterialTheme.spacing.small, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    avatar()
    Spacer(Modifier.width(MaterialTheme.spacing.small))
    // The weight lets the title ellipsize while the check icon stays pinned at the end.
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // The subtitle parameter is nullable, though every caller in the picker passes text.
      if (subtitle != null) {
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    if (checked) {
      Icon(Icons.Rounded.Check, contentDescription = "In the split", tint = MaterialTheme.colorScheme.primary)
    }
  }
}

@Composable
private fun Avatar(name: String, selected: Boolean, emphasized: Boolean = false) {
  // Result rows use the emphasized 36 dp size, and chips use the chip avatar size.
  val size = if (emphasized) 36.dp else InputChipDefaults.AvatarSize
  Surface(
    Modifier.size(size),
    shape = CircleShape,
    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest,
  ) {
    Box(contentAlignment = Alignment.Center) {
      // The name is trimmed, and its first char is uppercased with Locale.ROOT so the letter does
      // not vary with device locale. A blank name shows "?".
      Text(
        name.trim().take(1).uppercase(Locale.ROOT).ifEmpty { "?" },
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = if (emphasized) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

@Composable
private fun NewAvatar() {
  // The fixed 36 dp matches the emphasized avatars, so the Add row lines up with the debtor rows.
  Surface(Modifier.size(36.dp), shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
    Box(contentAlignment = Alignment.Center) {
      Icon(Icons.Rounded.Add, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
    }
  }
}
