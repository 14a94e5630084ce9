/*
 * Exposes the budgets screen's data as StateFlows and adds or deletes budgets on the view model's
 * scope. Each flow starts empty, or null for settings, and stays collected for five seconds after
 * its last subscriber leaves, so a brief gap such as a configuration change does not restart the
 * query. The snackbar is shown only after the repository call returns.
 */
package codes.tashif.paisa.ui.budgets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Budget
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.data.Settings
import codes.tashif.paisa.data.TransactionWithDetails
import codes.tashif.paisa.data.repository.BudgetRepository
import codes.tashif.paisa.data.repository.CategoryRepository
import codes.tashif.paisa.data.repository.SettingsRepository
import codes.tashif.paisa.data.repository.TransactionRepository
import codes.tashif.paisa.platform.PaisaCalendar
import java.util.Calendar
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BudgetsViewModel(
    private val budgetRepository: BudgetRepository,
    categoryRepository: CategoryRepository,
    transactionRepository: TransactionRepository,
    settingsRepository: SettingsRepository,
    private val snackbarManager: SnackbarManager,
) : ViewModel() {

    /**
     * Until the repository emits, collectors see an empty list, so "no budgets" and "not loaded
     * yet" look the same.
     */
    val budgets: StateFlow<List<Budget>> = budgetRepository.getAllBudgets()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val categories: StateFlow<List<Category>> = categoryRepository.getAllCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val transactions: StateFlow<List<TransactionWithDetails>> = transactionRepository.allTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null means settings have not arrived yet, so readers must handle it.
     */
    val settings: StateFlow<Settings?> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Stamps the budget with the current month and year, so a call in March stores month 3. A name
     * of null or only spaces is stored as null, and "  Food " is stored as "Food". A null
     * categoryId is passed through unchanged.
     */
    fun addBudget(categoryId: Int?, amount: Double, name: String?) {
        viewModelScope.launch {
            val now = PaisaCalendar.getInstance()
            budgetRepository.insertBudget(
                Budget(
                    categoryId = categoryId,
                    budgetAmount = amount,
                    // Calendar months are zero-based
                    month = now.get(Calendar.MONTH) + 1,
                    year = now.get(Calendar.YEAR),
                    budgetName = name?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
            snackbarManager.show("Budget added")
        }
    }

    fun deleteBudget(budget: Budget) {
        viewModelScope.launch {
            budgetRepository.deleteBudget(budget)
            snackbarManager.show("Budget deleted")
        }
    }
}
