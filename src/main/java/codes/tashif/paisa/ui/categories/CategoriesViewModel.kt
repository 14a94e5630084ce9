/*
 * Exposes the repository's categories and merchant mappings as state flows for a UI, and runs add,
 * update, delete and rule-saving requests on the view model's coroutine scope. Each flow starts as
 * an empty list and keeps its upstream subscription for five seconds after the last collector
 * leaves. All changes except category updates report through the snackbar manager.
 */
package codes.tashif.paisa.ui.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import codes.tashif.paisa.core.SnackbarManager
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.data.MerchantMapping
import codes.tashif.paisa.data.repository.CategoryRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CategoriesViewModel(
    private val categoriesRepository: CategoryRepository,
    private val snackbarManager: SnackbarManager
) : ViewModel() {

    val categories: StateFlow<List<Category>> =
        categoriesRepository.getAllCategories()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val merchantMappings: StateFlow<List<MerchantMapping>> =
        categoriesRepository.getAllMerchantMappings()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Adds a category with the trimmed [name], placed after the existing ones. A blank name is
     * a no-op.
     *
     * [onAdded] receives the new category's id, returned by `insertCategory`, after the insert
     * and the snackbar.
     */
    fun addCategory(
        name: String,
        type: String,
        color: String,
        icon: String,
        onAdded: (Int) -> Unit = {},
    ) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // The order index is the current size of the categories value: with three categories
            // the new one gets index 3. If nothing has collected the flow yet, that value may
            // still be the initial empty list, giving 0.
            val id = categoriesRepository.insertCategory(
                Category(
                    name = trimmed,
                    type = type,
                    icon = icon,
                    color = color,
                    orderIndex = categories.value.size,
                ),
            )
            snackbarManager.show("Category added")
            // The id from the insert is narrowed to Int before it reaches the callback.
            onAdded(id.toInt())
        }
    }

    fun updateCategory(category: Category) {
        viewModelScope.launch {
            categoriesRepository.updateCategory(category)
        }
    }

    fun deleteCategory(category: Category) {
        viewModelScope.launch {
            // A false result means the repository refused the delete, and the message tells the
            // user to reassign the category's transactions first.
            if (categoriesRepository.deleteCategory(category)) {
                snackbarManager.show("Category deleted")
            } else {
                snackbarManager.show("${category.name} has transactions — reassign them first")
            }
        }
    }

    /**
     * Saves a merchant → category rule as a keyword mapping.
     */
    fun saveMerchantMapping(merchantName: String, categoryName: String, categoryType: String) {
        viewModelScope.launch {
            categoriesRepository.saveMerchantMapping(
                merchantPattern = merchantName,
                categoryName = categoryName,
                categoryType = categoryType,
                isKeyword = true,
            )
            snackbarManager.show("Saved rule for $merchantName")
        }
    }

    fun deleteMerchantMapping(merchantName: String) {
        viewModelScope.launch {
            // The snackbar follows once the call returns, without checking whether a mapping was
            // removed.
            categoriesRepository.deleteMerchantMapping(merchantName)
            snackbarManager.show("Removed mapping")
        }
    }
}
