/*
 * Android forms of the suspending step and prepare calls, which call the blocking SQLite methods
 * directly.
 */
package codes.tashif.paisa.data.sql

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun SQLiteStatement.stepNow(): Boolean = step()

suspend fun SQLiteConnection.prepareNow(sql: String): SQLiteStatement = prepare(sql)
