package codes.tashif.paisa.data.repository

import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.Category
import codes.tashif.paisa.data.MerchantMapping
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Categories and the merchant → category rules that pick a category for a new transaction.
 */
class CategoryRepository(db: AppDatabase) {
    private val categoryDao = db.categoryDao()
    private val merchantMappingDao = db.merchantMappingDao()

    @get:JvmName("allCategoriesFlow")
    val allCategories: Flow<List<Category>> = categoryDao.getAllCategories()

    fun getAllCategories(): Flow<List<Category>> = allCategories

    suspend fun getCategoryById(id: Int): Category? = categoryDao.getCategoryById(id)

    suspend fun insertCategory(category: Category): Long = categoryDao.insertCategory(category)

    suspend fun updateCategory(category: Category) {
        categoryDao.updateCategory(category)
    }

    /** Refuses (returns false) while transactions still use the category. */
    suspend fun deleteCategory(category: Category): Boolean {
        if (categoryDao.getTransactionCountForCategory(category.id) > 0) return false
        categoryDao.deleteCategory(category)
        return true
    }

    fun getAllMerchantMappings(): Flow<List<MerchantMapping>> = merchantMappingDao.getAllMappings()

    /**
     * Remembers that [merchantPattern] belongs to the category. A keyword rule also matches
     * titles that contain the pattern (see [resolveCategoryName]); both kinds are stored alike.
     */
    suspend fun saveMerchantMapping(merchantPattern: String, categoryName: String, categoryType: String, isKeyword: Boolean) {
        val name = merchantPattern.trim()
        if (name.isEmpty()) return
        val now = nowIso()
        val existing = merchantMappingDao.getMapping(name)
        if (existing != null) {
            merchantMappingDao.updateMapping(existing.copy(categoryName = categoryName, categoryType = categoryType, updatedAt = now))
        } else {
            merchantMappingDao.insertMapping(MerchantMapping(name, categoryName, categoryType, now, now))
        }
    }

    suspend fun deleteMerchantMapping(merchantName: String) {
        merchantMappingDao.deleteMapping(merchantName)
    }

    /** The category name of the longest merchant rule of [type] found in [title], or null. */
    suspend fun resolveCategoryName(title: String?, type: String): String? {
        val text = title?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        merchantMappingDao.getMapping(text)?.takeIf { it.categoryType == type }?.let { return it.categoryName }
        return allMappings().filter { it.categoryType == type && text.contains(it.merchantName, ignoreCase = true) }
            .maxByOrNull { it.merchantName.length }?.categoryName
    }

    /** The stored name of the category of [type] called [name] (ignoring case), "Others" read as "Other". */
    suspend fun canonicalizeCategoryName(name: String, type: String): String? {
        val clean = name.trim().let { if (it.equals("Others", ignoreCase = true)) "Other" else it }
        return categoryDao.getCategoryByName(clean, type)?.name
    }

    private suspend fun allMappings(): List<MerchantMapping> = merchantMappingDao.getAllMappings().first()
}
