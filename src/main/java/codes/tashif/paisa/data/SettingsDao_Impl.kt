/*
 * Stores and reads one row of app settings in the `settings` table of a Room database. Two
 * adapters, built once in init, bind a Settings object's 21 fields to SQL parameters: one for
 * INSERT OR REPLACE and one for UPDATE OR ABORT keyed by id. Both writers run through
 * performSuspending as write transactions. Both readers map the row with id 1 back into a Settings
 * column by column: one as a Flow that re-queries whenever `settings` is written, the other as a
 * single suspending call. A write only becomes visible to the readers when the entity's id is 1.
 */
package codes.tashif.paisa.data

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:backing-property-naming")
class SettingsDao_Impl(
    private val __db: RoomDatabase,
) : SettingsDao {
    /**
     * Built once in init and reused by every insertSettings call; its column list and its bind
     * order must stay in step with each other.
     */
    private val __insertAdapterOfSettings: EntityInsertAdapter<Settings>
    /**
     * Built once in init and reused by every updateSettings call; it binds one more parameter than
     * the insert adapter because of the WHERE clause.
     */
    private val __updateAdapterOfSettings: EntityDeleteOrUpdateAdapter<Settings>

    /**
     * Both adapter fields are declared without initializers, so they must be assigned here, before
     * any DAO method can run.
     */
    init {
        this.__insertAdapterOfSettings =
            object : EntityInsertAdapter<Settings>() {
                // OR REPLACE means inserting a row whose id already exists deletes the old row and
                // writes the new one instead of failing, so saving Settings with id 1 twice leaves
                // one row holding the second values. There are 21 columns and 21 placeholders, and
                // bind fills them by 1-based position in this order.
                protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `settings` (`id`,`themeMode`,`currency`,`pinEnabled`,`biometricEnabled`,`notificationsEnabled`,`colorPalette`,`lastSmsScanAt`,`smsScanEnabled`,`expressiveUi`,`amoledDark`,`highContrast`,`hideBalancesByDefault`,`onboardingCompleted`,`floatingNavBar`,`navBarLabels`,`floatingNavLabels`,`floatingNavFrosted`,`navTabs`,`syncId`,`syncStamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                // Fields are matched to placeholders only by index, so a new Settings column has
                // to be added at the same position in this query, in this bind, in the update
                // adapter and in both readers.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: Settings,
                ) {
                    // The Int id is widened to Long because the statement binds SQL integers only
                    // as 64-bit values.
                    statement.bindLong(1, entity.id.toLong())
                    statement.bindText(2, entity.themeMode)
                    statement.bindText(3, entity.currency)
                    // Booleans are stored as INTEGER 1 or 0; the readers turn any nonzero value
                    // back into true.
                    val _tmp = if (entity.pinEnabled) 1L else 0L
                    statement.bindLong(4, _tmp)
                    val _tmp_1 = if (entity.biometricEnabled) 1L else 0L
                    statement.bindLong(5, _tmp_1)
                    val _tmp_2 = if (entity.notificationsEnabled) 1L else 0L
                    statement.bindLong(6, _tmp_2)
                    statement.bindText(7, entity.colorPalette)
                    // The timestamp-like value is bound as a full Long with no conversion.
                    statement.bindLong(8, entity.lastSmsScanAt)
                    val _tmp_3 = if (entity.smsScanEnabled) 1L else 0L
                    statement.bindLong(9, _tmp_3)
                    val _tmp_4 = if (entity.expressiveUi) 1L else 0L
                    statement.bindLong(10, _tmp_4)
                    val _tmp_5 = if (entity.amoledDark) 1L else 0L
                    statement.bindLong(11, _tmp_5)
                    val _tmp_6 = if (entity.highContrast) 1L else 0L
                    statement.bindLong(12, _tmp_6)
                    val _tmp_7 = if (entity.hideBalancesByDefault) 1L else 0L
                    statement.bindLong(13, _tmp_7)
                    val _tmp_8 = if (entity.onboardingCompleted) 1L else 0L
                    statement.bindLong(14, _tmp_8)
                    val _tmp_9 = if (entity.floatingNavBar) 1L else 0L
                    statement.bindLong(15, _tmp_9)
                    val _tmp_10 = if (entity.navBarLabels) 1L else 0L
                    statement.bindLong(16, _tmp_10)
                    val _tmp_11 = if (entity.floatingNavLabels) 1L else 0L
                    statement.bindLong(17, _tmp_11)
                    val _tmp_12 = if (entity.floatingNavFrosted) 1L else 0L
                    statement.bindLong(18, _tmp_12)
                    // navTabs is stored as one text value; any structure inside it is not
                    // interpreted here.
                    statement.bindText(19, entity.navTabs)
                    // Copying the nullable syncId into a local lets the null check and the bind
                    // see the same value and allows the smart cast to String in the else branch.
                    val _tmpSyncId = entity.syncId
                    if (_tmpSyncId == null) {
                        // A null syncId becomes SQL NULL, which the readers detect with isNull and
                        // turn back into null.
                        statement.bindNull(20)
                    } else {
                        statement.bindText(20, _tmpSyncId)
                    }
                    // syncStamp fills the last of the 21 placeholders, matching the last column in
                    // the query.
                    statement.bindLong(21, entity.syncStamp)
                }
            }
        // Same field-to-parameter mapping as the insert adapter, plus the id again for the WHERE
        // clause.
        this.__updateAdapterOfSettings =
            object : EntityDeleteOrUpdateAdapter<Settings>() {
                // OR ABORT makes a constraint violation stop the statement with an error. A WHERE
                // id that matches no row changes nothing and creates nothing, so the first save of
                // a settings row has to go through insertSettings. The query has 22 placeholders:
                // 21 in SET and one in WHERE.
                protected override fun createQuery(): String =
                    "UPDATE OR ABORT `settings` SET `id` = ?,`themeMode` = ?,`currency` = ?,`pinEnabled` = ?,`biometricEnabled` = ?,`notificationsEnabled` = ?,`colorPalette` = ?,`lastSmsScanAt` = ?,`smsScanEnabled` = ?,`expressiveUi` = ?,`amoledDark` = ?,`highContrast` = ?,`hideBalancesByDefault` = ?,`onboardingCompleted` = ?,`floatingNavBar` = ?,`navBarLabels` = ?,`floatingNavLabels` = ?,`floatingNavFrosted` = ?,`navTabs` = ?,`syncId` = ?,`syncStamp` = ? WHERE `id` = ?"

                // Parameters 1 to 21 are bound exactly as in the insert adapter, so both adapters
                // must change together.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: Settings,
                ) {
                    // The id is written back over itself in SET, so the row keeps its key.
                    statement.bindLong(1, entity.id.toLong())
                    statement.bindText(2, entity.themeMode)
                    statement.bindText(3, entity.currency)
                    val _tmp = if (entity.pinEnabled) 1L else 0L
                    statement.bindLong(4, _tmp)
                    val _tmp_1 = if (entity.biometricEnabled) 1L else 0L
                    statement.bindLong(5, _tmp_1)
                    val _tmp_2 = if (entity.notificationsEnabled) 1L else 0L
                    statement.bindLong(6, _tmp_2)
                    statement.bindText(7, entity.colorPalette)
                    statement.bindLong(8, entity.lastSmsScanAt)
                    val _tmp_3 = if (entity.smsScanEnabled) 1L else 0L
                    statement.bindLong(9, _tmp_3)
                    val _tmp_4 = if (entity.expressiveUi) 1L else 0L
                    statement.bindLong(10, _tmp_4)
                    val _tmp_5 = if (entity.amoledDark) 1L else 0L
                    statement.bindLong(11, _tmp_5)
                    val _tmp_6 = if (entity.highContrast) 1L else 0L
                    statement.bindLong(12, _tmp_6)
                    val _tmp_7 = if (entity.hideBalancesByDefault) 1L else 0L
                    statement.bindLong(13, _tmp_7)
                    val _tmp_8 = if (entity.onboardingCompleted) 1L else 0L
                    statement.bindLong(14, _tmp_8)
                    val _tmp_9 = if (entity.floatingNavBar) 1L else 0L
                    statement.bindLong(15, _tmp_9)
                    val _tmp_10 = if (entity.navBarLabels) 1L else 0L
                    statement.bindLong(16, _tmp_10)
                    val _tmp_11 = if (entity.floatingNavLabels) 1L else 0L
                    statement.bindLong(17, _tmp_11)
                    val _tmp_12 = if (entity.floatingNavFrosted) 1L else 0L
                    statement.bindLong(18, _tmp_12)
                    statement.bindText(19, entity.navTabs)
                    val _tmpSyncId = entity.syncId
                    if (_tmpSyncId == null) {
                        statement.bindNull(20)
                    } else {
                        statement.bindText(20, _tmpSyncId)
                    }
                    statement.bindLong(21, entity.syncStamp)
                    // Placeholder 22 is the WHERE key. It reuses the entity's own id, so this
                    // update can only rewrite the row that already has that id and never moves
                    // data to another id.
                    statement.bindLong(22, entity.id.toLong())
                }
            }
    }

    /**
     * Runs as a writable transaction (isReadOnly false, inTransaction true) and returns the row id
     * that insertAndReturnId reports for the inserted or replaced row.
     */
    override suspend fun insertSettings(settings: Settings): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfSettings.insertAndReturnId(_connection, settings)
    }

    /**
     * Runs as a writable transaction. Because the method returns Unit, a caller cannot tell
     * whether any row matched the id; an update for a missing row passes silently.
     */
    override suspend fun updateSettings(settings: Settings): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfSettings.handle(_connection, settings)
    }

    /**
     * Returns a Flow that runs the query on collection and again each time Room's invalidation
     * tracker sees a write to the `settings` table, as named in the arrayOf. It emits null while
     * no row with id 1 exists and emits a Settings once one is inserted. The read is not wrapped
     * in a transaction.
     */
    override fun getSettings(): Flow<Settings?> {
        // Only the row with id 1 is ever read, so rows saved under any other id are invisible to
        // both readers.
        val _sql = "SELECT * FROM settings WHERE id = 1 LIMIT 1"
        return createFlow(__db, false, arrayOf("settings")) { _connection ->
            val _stmt = _connection.prepare(_sql)
            // try/finally closes the statement even if a column lookup throws or mapping a value
            // fails.
            try {
                // Indexes are looked up by name, so the order of columns that SELECT * returns
                // does not matter. getColumnIndexOrThrow throws if the table lacks one of these
                // columns, for example when the schema and entity disagree.
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfThemeMode = getColumnIndexOrThrow(_stmt, "themeMode")
                val _columnIndexOfCurrency = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfPinEnabled = getColumnIndexOrThrow(_stmt, "pinEnabled")
                val _columnIndexOfBiometricEnabled = getColumnIndexOrThrow(_stmt, "biometricEnabled")
                val _columnIndexOfNotificationsEnabled = getColumnIndexOrThrow(_stmt, "notificationsEnabled")
                val _columnIndexOfColorPalette = getColumnIndexOrThrow(_stmt, "colorPalette")
                val _columnIndexOfLastSmsScanAt = getColumnIndexOrThrow(_stmt, "lastSmsScanAt")
                val _columnIndexOfSmsScanEnabled = getColumnIndexOrThrow(_stmt, "smsScanEnabled")
                val _columnIndexOfExpressiveUi = getColumnIndexOrThrow(_stmt, "expressiveUi")
                val _columnIndexOfAmoledDark = getColumnIndexOrThrow(_stmt, "amoledDark")
                val _columnIndexOfHighContrast = getColumnIndexOrThrow(_stmt, "highContrast")
                val _columnIndexOfHideBalancesByDefault = getColumnIndexOrThrow(_stmt, "hideBalancesByDefault")
                val _columnIndexOfOnboardingCompleted = getColumnIndexOrThrow(_stmt, "onboardingCompleted")
                val _columnIndexOfFloatingNavBar = getColumnIndexOrThrow(_stmt, "floatingNavBar")
                val _columnIndexOfNavBarLabels = getColumnIndexOrThrow(_stmt, "navBarLabels")
                val _columnIndexOfFloatingNavLabels = getColumnIndexOrThrow(_stmt, "floatingNavLabels")
                val _columnIndexOfFloatingNavFrosted = getColumnIndexOrThrow(_stmt, "floatingNavFrosted")
                val _columnIndexOfNavTabs = getColumnIndexOrThrow(_stmt, "navTabs")
                val _columnIndexOfSyncId = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfSyncStamp = getColumnIndexOrThrow(_stmt, "syncStamp")
                // _result is a val assigned exactly once, either in the row branch or in the null
                // branch.
                val _result: Settings?
                if (_stmt.step()) {
                    val _tmpId: Int
                    // The id comes back as Long and is narrowed with toInt to match the Int field
                    // written by the adapters.
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpThemeMode: String
                    // themeMode and currency are read as text into non-null String fields.
                    _tmpThemeMode = _stmt.getText(_columnIndexOfThemeMode)
                    val _tmpCurrency: String
                    _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    val _tmpPinEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfPinEnabled).toInt()
                    // Any nonzero integer maps to true: 1 gives true, 0 gives false, and a stray 2
                    // would also give true.
                    _tmpPinEnabled = _tmp != 0
                    val _tmpBiometricEnabled: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfBiometricEnabled).toInt()
                    _tmpBiometricEnabled = _tmp_1 != 0
                    val _tmpNotificationsEnabled: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
                    _tmpNotificationsEnabled = _tmp_2 != 0
                    val _tmpColorPalette: String
                    _tmpColorPalette = _stmt.getText(_columnIndexOfColorPalette)
                    val _tmpLastSmsScanAt: Long
                    // Read as a full Long, matching the bindLong used when writing it.
                    _tmpLastSmsScanAt = _stmt.getLong(_columnIndexOfLastSmsScanAt)
                    val _tmpSmsScanEnabled: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfSmsScanEnabled).toInt()
                    _tmpSmsScanEnabled = _tmp_3 != 0
                    val _tmpExpressiveUi: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfExpressiveUi).toInt()
                    _tmpExpressiveUi = _tmp_4 != 0
                    val _tmpAmoledDark: Boolean
                    val _tmp_5: Int
                    _tmp_5 = _stmt.getLong(_columnIndexOfAmoledDark).toInt()
                    _tmpAmoledDark = _tmp_5 != 0
                    val _tmpHighContrast: Boolean
                    val _tmp_6: Int
                    _tmp_6 = _stmt.getLong(_columnIndexOfHighContrast).toInt()
                    _tmpHighContrast = _tmp_6 != 0
                    val _tmpHideBalancesByDefault: Boolean
                    val _tmp_7: Int
                    _tmp_7 = _stmt.getLong(_columnIndexOfHideBalancesByDefault).toInt()
                    _tmpHideBalancesByDefault = _tmp_7 != 0
                    val _tmpOnboardingCompleted: Boolean
                    val _tmp_8: Int
                    _tmp_8 = _stmt.getLong(_columnIndexOfOnboardingCompleted).toInt()
                    _tmpOnboardingCompleted = _tmp_8 != 0
                    val _tmpFloatingNavBar: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfFloatingNavBar).toInt()
                    _tmpFloatingNavBar = _tmp_9 != 0
                    val _tmpNavBarLabels: Boolean
                    val _tmp_10: Int
                    _tmp_10 = _stmt.getLong(_columnIndexOfNavBarLabels).toInt()
                    _tmpNavBarLabels = _tmp_10 != 0
                    val _tmpFloatingNavLabels: Boolean
                    val _tmp_11: Int
                    _tmp_11 = _stmt.getLong(_columnIndexOfFloatingNavLabels).toInt()
                    _tmpFloatingNavLabels = _tmp_11 != 0
                    val _tmpFloatingNavFrosted: Boolean
                    val _tmp_12: Int
                    _tmp_12 = _stmt.getLong(_columnIndexOfFloatingNavFrosted).toInt()
                    _tmpFloatingNavFrosted = _tmp_12 != 0
                    val _tmpNavTabs: String
                    _tmpNavTabs = _stmt.getText(_columnIndexOfNavTabs)
                    val _tmpSyncId: String?
                    if (_stmt.isNull(_columnIndexOfSyncId)) {
                        _tmpSyncId = null
                    } else {
                        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    }
                    val _tmpSyncStamp: Long
                    _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
                    // Settings is built by position, so this argument order must match its
                    // constructor's parameter order as well as the values read above.
                    _result =
                        Settings(
                            _tmpId,
                            _tmpThemeMode,
                            _tmpCurrency,
                            _tmpPinEnabled,
                            _tmpBiometricEnabled,
                            _tmpNotificationsEnabled,
                            _tmpColorPalette,
                            _tmpLastSmsScanAt,
                            _tmpSmsScanEnabled,
                            _tmpExpressiveUi,
                            _tmpAmoledDark,
                            _tmpHighContrast,
                            _tmpHideBalancesByDefault,
                            _tmpOnboardingCompleted,
                            _tmpFloatingNavBar,
                            _tmpNavBarLabels,
                            _tmpFloatingNavLabels,
                            _tmpFloatingNavFrosted,
                            _tmpNavTabs,
                            _tmpSyncId,
                            _tmpSyncStamp,
                        )
                } else {
                    // No matching row: the Flow emits null instead of failing.
                    _result = null
                }
                // The last expression of the block is the value the Flow emits for this run of the
                // query.
                _result
            } finally {
                // Closing the statement releases it before the connection is handed back, and this
                // runs on both success and exception.
                _stmt.close()
            }
        }
    }

    /**
     * A one-shot read of the same row as getSettings. It runs read-only and outside a transaction
     * (isReadOnly true, inTransaction false) and returns the current value, or null if no row with
     * id 1 exists. It does not watch for later changes.
     */
    override suspend fun getSettingsDirect(): Settings? {
        // Same query as getSettings; changing the selected id in one reader but not the other
        // would make the stream and the one-shot read disagree.
        val _sql = "SELECT * FROM settings WHERE id = 1 LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                // Same name-based lookup as in getSettings, throwing if any expected column is
                // missing.
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfThemeMode = getColumnIndexOrThrow(_stmt, "themeMode")
                val _columnIndexOfCurrency = getColumnIndexOrThrow(_stmt, "currency")
                val _columnIndexOfPinEnabled = getColumnIndexOrThrow(_stmt, "pinEnabled")
                val _columnIndexOfBiometricEnabled = getColumnIndexOrThrow(_stmt, "biometricEnabled")
                val _columnIndexOfNotificationsEnabled = getColumnIndexOrThrow(_stmt, "notificationsEnabled")
                val _columnIndexOfColorPalette = getColumnIndexOrThrow(_stmt, "colorPalette")
                val _columnIndexOfLastSmsScanAt = getColumnIndexOrThrow(_stmt, "lastSmsScanAt")
                val _columnIndexOfSmsScanEnabled = getColumnIndexOrThrow(_stmt, "smsScanEnabled")
                val _columnIndexOfExpressiveUi = getColumnIndexOrThrow(_stmt, "expressiveUi")
                val _columnIndexOfAmoledDark = getColumnIndexOrThrow(_stmt, "amoledDark")
                val _columnIndexOfHighContrast = getColumnIndexOrThrow(_stmt, "highContrast")
                val _columnIndexOfHideBalancesByDefault = getColumnIndexOrThrow(_stmt, "hideBalancesByDefault")
                val _columnIndexOfOnboardingCompleted = getColumnIndexOrThrow(_stmt, "onboardingCompleted")
                val _columnIndexOfFloatingNavBar = getColumnIndexOrThrow(_stmt, "floatingNavBar")
                val _columnIndexOfNavBarLabels = getColumnIndexOrThrow(_stmt, "navBarLabels")
                val _columnIndexOfFloatingNavLabels = getColumnIndexOrThrow(_stmt, "floatingNavLabels")
                val _columnIndexOfFloatingNavFrosted = getColumnIndexOrThrow(_stmt, "floatingNavFrosted")
                val _columnIndexOfNavTabs = getColumnIndexOrThrow(_stmt, "navTabs")
                val _columnIndexOfSyncId = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfSyncStamp = getColumnIndexOrThrow(_stmt, "syncStamp")
                val _result: Settings?
                if (_stmt.step()) {
                    val _tmpId: Int
                    // Narrowed from Long to Int exactly as in getSettings.
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpThemeMode: String
                    _tmpThemeMode = _stmt.getText(_columnIndexOfThemeMode)
                    val _tmpCurrency: String
                    _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                    val _tmpPinEnabled: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfPinEnabled).toInt()
                    // Same rule as the Flow reader: nonzero means true.
                    _tmpPinEnabled = _tmp != 0
                    val _tmpBiometricEnabled: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfBiometricEnabled).toInt()
                    _tmpBiometricEnabled = _tmp_1 != 0
                    val _tmpNotificationsEnabled: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
                    _tmpNotificationsEnabled = _tmp_2 != 0
                    val _tmpColorPalette: String
                    _tmpColorPalette = _stmt.getText(_columnIndexOfColorPalette)
                    val _tmpLastSmsScanAt: Long
                    _tmpLastSmsScanAt = _stmt.getLong(_columnIndexOfLastSmsScanAt)
                    val _tmpSmsScanEnabled: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfSmsScanEnabled).toInt()
                    _tmpSmsScanEnabled = _tmp_3 != 0
                    val _tmpExpressiveUi: Boolean
                    val _tmp_4: Int
                    _tmp_4 = _stmt.getLong(_columnIndexOfExpressiveUi).toInt()
                    _tmpExpressiveUi = _tmp_4 != 0
                    val _tmpAmoledDark: Boolean
                    val _tmp_5: Int
                    _tmp_5 = _stmt.getLong(_columnIndexOfAmoledDark).toInt()
                    _tmpAmoledDark = _tmp_5 != 0
                    val _tmpHighContrast: Boolean
                    val _tmp_6: Int
                    _tmp_6 = _stmt.getLong(_columnIndexOfHighContrast).toInt()
                    _tmpHighContrast = _tmp_6 != 0
                    val _tmpHideBalancesByDefault: Boolean
                    val _tmp_7: Int
                    _tmp_7 = _stmt.getLong(_columnIndexOfHideBalancesByDefault).toInt()
                    _tmpHideBalancesByDefault = _tmp_7 != 0
                    val _tmpOnboardingCompleted: Boolean
                    val _tmp_8: Int
                    _tmp_8 = _stmt.getLong(_columnIndexOfOnboardingCompleted).toInt()
                    _tmpOnboardingCompleted = _tmp_8 != 0
                    val _tmpFloatingNavBar: Boolean
                    val _tmp_9: Int
                    _tmp_9 = _stmt.getLong(_columnIndexOfFloatingNavBar).toInt()
                    _tmpFloatingNavBar = _tmp_9 != 0
                    val _tmpNavBarLabels: Boolean
                    val _tmp_10: Int
                    _tmp_10 = _stmt.getLong(_columnIndexOfNavBarLabels).toInt()
                    _tmpNavBarLabels = _tmp_10 != 0
                    val _tmpFloatingNavLabels: Boolean
                    val _tmp_11: Int
                    _tmp_11 = _stmt.getLong(_columnIndexOfFloatingNavLabels).toInt()
                    _tmpFloatingNavLabels = _tmp_11 != 0
                    val _tmpFloatingNavFrosted: Boolean
                    val _tmp_12: Int
                    _tmp_12 = _stmt.getLong(_columnIndexOfFloatingNavFrosted).toInt()
                    _tmpFloatingNavFrosted = _tmp_12 != 0
                    val _tmpNavTabs: String
                    _tmpNavTabs = _stmt.getText(_columnIndexOfNavTabs)
                    val _tmpSyncId: String?
                    if (_stmt.isNull(_columnIndexOfSyncId)) {
                        _tmpSyncId = null
                    } else {
                        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    }
                    val _tmpSyncStamp: Long
                    _tmpSyncStamp = _stmt.getLong(_columnIndexOfSyncStamp)
                    // Positional construction must match the Settings constructor and the mapping
                    // in getSettings.
                    _result =
                        Settings(
                            _tmpId,
                            _tmpThemeMode,
                            _tmpCurrency,
                            _tmpPinEnabled,
                            _tmpBiometricEnabled,
                            _tmpNotificationsEnabled,
                            _tmpColorPalette,
                            _tmpLastSmsScanAt,
                            _tmpSmsScanEnabled,
                            _tmpExpressiveUi,
                            _tmpAmoledDark,
                            _tmpHighContrast,
                            _tmpHideBalancesByDefault,
                            _tmpOnboardingCompleted,
                            _tmpFloatingNavBar,
                            _tmpNavBarLabels,
                            _tmpFloatingNavLabels,
                            _tmpFloatingNavFrosted,
                            _tmpNavTabs,
                            _tmpSyncId,
                            _tmpSyncStamp,
                        )
                } else {
                    // Absence of the row is reported as null, not as an exception.
                    _result = null
                }
                // This value becomes the suspending call's return value.
                _result
            } finally {
                // Released on every path, including when mapping throws.
                _stmt.close()
            }
        }
    }

    /**
     * Reports which converter classes this DAO depends on. Both lists are empty because every
     * column here maps straight to an Int, Long, Boolean or String with no custom conversion.
     */
    companion object {
        fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

        /**
         * Empty because Flow<Settings?> and Settings? are returned directly, without an extra
         * return-type converter.
         */
        fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
    }
}
