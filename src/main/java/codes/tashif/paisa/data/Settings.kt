package codes.tashif.paisa.data

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/** The single settings row (id 1). */
@Entity(tableName = "settings", indices = [Index(value = ["syncId"], unique = true)])
data class Settings(
    @PrimaryKey val id: Int = 1,
    val themeMode: String = "system",
    val currency: String = "₹",
    val pinEnabled: Boolean = false,
    val biometricEnabled: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val colorPalette: String = "default",
    val lastSmsScanAt: Long = 0,
    val smsScanEnabled: Boolean = true,
    @ColumnInfo(defaultValue = "1") val expressiveUi: Boolean = true,
    @ColumnInfo(defaultValue = "0") val amoledDark: Boolean = false,
    @ColumnInfo(defaultValue = "0") val highContrast: Boolean = false,
    @ColumnInfo(defaultValue = "1") val hideBalancesByDefault: Boolean = true,
    @ColumnInfo(defaultValue = "1") val onboardingCompleted: Boolean = true,
    @ColumnInfo(defaultValue = "0") val floatingNavBar: Boolean = false,
    @ColumnInfo(defaultValue = "1") val navBarLabels: Boolean = true,
    @ColumnInfo(defaultValue = "0") val floatingNavLabels: Boolean = false,
    @ColumnInfo(defaultValue = "0") val floatingNavFrosted: Boolean = false,
    @ColumnInfo(defaultValue = "'home,analytics,budgets,accounts,more'") val navTabs: String = "home,analytics,budgets,accounts,more",
    val syncId: String? = null,
    @ColumnInfo(defaultValue = "0") val syncStamp: Long = 0,
)
