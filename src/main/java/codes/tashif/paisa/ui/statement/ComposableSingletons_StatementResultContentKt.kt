/*
 * Holds composable lambdas for the statement import result screen: one card body with a success
 * icon and two lines of text, plus four plain text button labels. Each value is built once, when
 * the object is first used, and then reused, so callers that pass one as a content slot give
 * Compose the same lambda on every recomposition. None of the lambdas read their ColumnScope or
 * RowScope receiver.
 */
package codes.tashif.paisa.ui.statement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import codes.tashif.paisa.ui.theme.spacing

/**
 * Covers the casts after each composableLambdaInstance call, which narrow the returned lambda to
 * the receiver-typed function the slot expects.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$StatementResultContentKt` {

    // Card content shown after a successful import.
    internal val importCompleteCard: @Composable ColumnScope.() -> Unit = composableLambdaInstance(1424085931, false, @Composable { _: ColumnScope ->
        Row(modifier = Modifier.fillMaxWidth().padding(MaterialTheme.spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // The null contentDescription makes accessibility services skip the icon, so the title
            // beside it has to carry the meaning.
            Icon(imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer)

            // CenterVertically on the Row centers the icon against this whole two-line block, not
            // just the title.
            Column(verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The icon and both texts use onPrimaryContainer, so all three share one color.
                Text(text = "Import complete",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold)

                Text(text = "Transactions are in your ledger and account balances were updated.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
    ) as @Composable ColumnScope.() -> Unit

    /**
     * The RowScope receiver lets each label be passed wherever a Row-scoped content slot is
     * expected.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(651863977, false, @Composable { _: RowScope ->
        Text("Done")
    }
    ) as @Composable RowScope.() -> Unit

    internal val importAnotherLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(-882501717, false, @Composable { _: RowScope ->
        Text("Import another")
    }
    ) as @Composable RowScope.() -> Unit

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(213699420, false, @Composable { _: RowScope ->
        Text("Try again")
    }
    ) as @Composable RowScope.() -> Unit

    internal val aiSettingsLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(2046912479, false, @Composable { _: RowScope ->
        Text("AI settings")
    }
    ) as @Composable RowScope.() -> Unit
}
