package codes.tashif.paisa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Money colours that do not follow the theme. */
val ExpenseRed = Color(0xFFD93A3A)
val IncomeGreen = Color(0xFF2E9E5B)

// Lighter tones keep contrast on dark backgrounds.
private val ExpenseRedDark = Color(0xFFFF8A80)
private val IncomeGreenDark = Color(0xFF7FD8A0)

private val onDarkBackground: Boolean
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

/** Expense amounts, toned for the current light or dark scheme. */
val expenseRed: Color
    @Composable @ReadOnlyComposable get() = if (onDarkBackground) ExpenseRedDark else ExpenseRed

/** Income amounts, toned for the current light or dark scheme. */
val incomeGreen: Color
    @Composable @ReadOnlyComposable get() = if (onDarkBackground) IncomeGreenDark else IncomeGreen
