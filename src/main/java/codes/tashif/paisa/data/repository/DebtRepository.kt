/*
 * Manages debts kept through Room DAOs: people with running balances, their dated entries, and
 * entries tied to a transaction by that transaction's sync id. Multi-step writes run inside
 * withWriteTransaction, so their reads and writes commit together. saveTransactionSplit turns a
 * list of shares into exactly one entry per person for a transaction, reusing entries where it
 * can. onTransactionChanged and onTransactionDeleted keep those linked entries in step when the
 * transaction is edited or removed. Expense-linked entries are stored positive and income-linked
 * ones negative.
 */
package codes.tashif.paisa.data.repository

import androidx.room3.withWriteTransaction
import codes.tashif.paisa.data.AppDatabase
import codes.tashif.paisa.data.DebtEntry
import codes.tashif.paisa.data.DebtEntryWithPerson
import codes.tashif.paisa.data.DebtPerson
import codes.tashif.paisa.data.DebtPersonBalance
import codes.tashif.paisa.data.Transaction
import kotlinx.coroutines.flow.Flow
import kotlin.math.abs
import kotlin.math.roundToLong

class DebtRepository(private val db: AppDatabase) {
    @PublishedApi
    internal val debtDao = db.debtDao()
    private val transactionDao = db.transactionDao()

    val debtPeople: Flow<List<DebtPersonBalance>> = debtDao.getPeopleWithBalances()

    fun debtEntries(personId: Int): Flow<List<DebtEntry>> =
        debtDao.getEntries(personId)

    fun transactionSplit(transactionSyncId: String): Flow<List<DebtEntryWithPerson>> =
        debtDao.observeEntriesForTransaction(transactionSyncId)

    suspend fun transactionIdForSyncId(syncId: String): Int? =
        transactionDao.getIdBySyncId(syncId)

    /**
     * Returns the person's id and throws IllegalArgumentException for a blank name. A starting
     * entry is written only for a nonzero amount, and a blank note falls back to "Starting
     * balance".
     */
    suspend fun addDebtPerson(name: String, startingAmount: Double = 0.0, note: String = ""): Int =
        db.withWriteTransaction {
            val clean = name.trim()
            require(clean.isNotEmpty()) { "Name required" }
            val now = nowIso()
            // Reuse an existing person with the same name
            val existing = debtDao.getPersonByName(clean)
            // insertPerson returns the new row id as a Long, which is narrowed to Int.
            val id = existing?.id ?: debtDao.insertPerson(DebtPerson(name = clean, createdAt = now)).toInt()
            if (startingAmount != 0.0) {
                val entryNote = note.ifBlank { "Starting balance" }
                debtDao.insertEntry(
                    DebtEntry(personId = id, amount = startingAmount, note = entryNote, entryDate = now, createdAt = now)
                )
            }
            id
        }

    /**
     * A blank new name leaves the person unchanged; duplicate names are not checked here.
     */
    suspend fun renameDebtPerson(person: DebtPerson, name: String) {
        val clean = name.trim()
        if (clean.isNotEmpty()) {
            debtDao.updatePerson(person.copy(name = clean))
        }
    }

    suspend fun deleteDebtPerson(person: DebtPerson) {
        debtDao.deletePerson(person)
    }

    /**
     * Returns the inserted row id. The note is trimmed, and entryDate defaults to the current
     * time.
     */
    suspend fun addDebtEntry(personId: Int, amount: Double, note: String, entryDate: String = nowIso(), transactionSyncId: String? = null): Long =
        debtDao.insertEntry(
            DebtEntry(
                personId = personId,
                amount = amount,
                note = note.trim(),
                entryDate = entryDate,
                transactionSyncId = transactionSyncId,
                createdAt = nowIso()
            )
        )

    suspend fun updateDebtEntry(id: Int, amount: Double, note: String, entryDate: String) {
        // An unknown id makes this a silent no-op.
        val existing = debtDao.getEntry(id) ?: return
        debtDao.updateEntry(existing.copy(amount = amount, note = note.trim(), entryDate = entryDate))
    }

    suspend fun deleteDebtEntry(id: Int) {
        debtDao.deleteEntry(id)
    }

    /**
     * Writes one offsetting entry so the balance sums to zero. For example, a balance of 250.0
     * adds -250.0 "Settled up", while 0.004 adds nothing.
     */
    suspend fun settleDebt(personId: Int) {
        db.withWriteTransaction<Unit> {
            val balance = debtDao.getBalance(personId)
            // Balances below half a paisa count as settled
            if (abs(balance) < 0.005) return@withWriteTransaction
            addDebtEntry(personId, -balance, "Settled up")
        }
    }

    /**
     * Returns the person id of the single share. A zero or negative amount is filtered out, so
     * first() throws NoSuchElementException.
     */
    suspend fun linkTransactionToDebt(transactionId: Int, personId: Int?, newPersonName: String?, amount: Double): Int =
        saveTransactionSplit(transactionId, listOf(DebtShare(personId, newPersonName, amount))).first()

    suspend fun saveTransactionSplit(transactionId: Int, shares: List<DebtShare>): List<Int> =
        db.withWriteTransaction {
            val transaction = transactionDao.getRawTransactionById(transactionId)
                ?: throw IllegalArgumentException("No transaction $transactionId")
            val txSync = requireNotNull(transaction.syncId) { "Transaction $transactionId has no syncId" }
            // Income shares are owed the other way round
            val sign = if (transaction.type == "income") -1.0 else 1.0
            val note = transactionTitle(transaction)

            val ids = mutableListOf<Int>()
            // Keeps first-seen order and sums repeated shares for one person. For example, 10.25
            // and 5.5 become 15.75.
            val wanted = linkedMapOf<Int, Double>()
            // Shares of zero or less create no person, and any entry their person already had is
            // deleted below.
            shares.filter { it.amount > 0.0 }.forEach { share ->
                val personId = resolvePerson(share)
                ids += personId
                wanted[personId] = toPaise((wanted[personId] ?: 0.0) + share.amount)
            }

            // Drop entries of people no longer part of the split
            val existing = debtDao.getEntriesForTransaction(txSync).groupBy { it.personId }
            existing.filterKeys { it !in wanted.keys }.values.flatten()
                .forEach { debtDao.deleteEntry(it.id) }

            wanted.forEach { (personId, amount) ->
                val syncId = debtDao.getPerson(personId)?.syncId?.let { splitEntrySyncId(txSync, it) }
                val matches = existing[personId].orEmpty()
                // Keep the matching entry (or the only candidate when no sync id is known) and remove the rest
                val entry = matches.firstOrNull { syncId != null && it.syncId == syncId }
                    ?: matches.firstOrNull().takeIf { syncId == null }
                // The identity check spares only the chosen entry. If a sync id is known but
                // matches nothing, every old entry is deleted and a new one inserted.
                matches.filterNot { it === entry }.forEach { debtDao.deleteEntry(it.id) }
                if (entry != null) {
                    debtDao.updateEntry(
                        entry.copy(
                            amount = sign * amount,
                            note = note,
                            entryDate = transaction.transactionDate
                        )
                    )
                } else {
                    debtDao.insertEntry(
                        DebtEntry(
                            personId = personId,
                            amount = sign * amount,
                            note = note,
                            entryDate = transaction.transactionDate,
                            transactionSyncId = txSync,
                            createdAt = nowIso(),
                            syncId = syncId
                        )
                    )
                }
            }
            // Holds one id per positive share in input order, so repeated people appear more than
            // once.
            ids
        }

    suspend fun removeTransactionSplit(transactionId: Int) {
        // Does nothing when the transaction is missing or has no sync id.
        val txSync = transactionDao.getRawTransactionById(transactionId)?.syncId ?: return
        debtDao.deleteEntriesForTransaction(txSync)
    }

    /**
     * Unlike saveTransactionSplit, negative amounts are kept and no transaction link is set.
     * Unknown names are created or reused by name.
     */
    suspend fun recordBillSplit(shares: List<DebtShare>, note: String, entryDate: String) {
        db.withWriteTransaction {
            val clean = note.trim().ifBlank { "Split bill" }
            shares.filter { it.amount != 0.0 }.forEach { share ->
                addDebtEntry(resolvePerson(share), share.amount, clean, entryDate)
            }
        }
    }

    suspend fun onTransactionChanged(old: Transaction, transaction: Transaction) {
        if (old.syncId == null) return
        val entries = debtDao.getEntriesForTransaction(old.syncId!!)
        if (entries.isEmpty()) return
        val oldCents = (old.amount * 100).roundToLong()
        val newCents = (transaction.amount * 100).roundToLong()
        // Rescale the shares to the new total unless the old total was zero
        val scaled = if (oldCents <= 0L) {
            // When the old total is zero or negative, each entry keeps its own cents and only its
            // sign, note and date change.
            entries.associate { it.id to (it.amount * 100).roundToLong() }
        } else {
            SplitScaling.scale(
                entries.map { it.id to (it.amount * 100).roundToLong() },
                newCents,
                oldCents
            )
        }
        // Switching between expense and income flips who owes whom
        val baseSign = if (old.type == transaction.type || setOf(old.type, transaction.type) != setOf("expense", "income")) 1 else -1
        val oldTitle = transactionTitle(old)
        val newTitle = transactionTitle(transaction)
        entries.forEach { entry ->
            val cents = baseSign * scaled.getValue(entry.id)
            debtDao.updateEntry(
                entry.copy(
                    amount = cents / 100.0,
                    note = if (entry.note == oldTitle) newTitle else entry.note,
                    entryDate = transaction.transactionDate
                )
            )
        }
    }

    suspend fun onTransactionDeleted(transaction: Transaction) {
        if (transaction.syncId == null) return
        // Removes every entry linked to the transaction's sync id, whatever person owns it.
        debtDao.deleteEntriesForTransaction(transaction.syncId!!)
    }

    @PublishedApi
    internal suspend fun resolvePerson(share: DebtShare): Int =
        share.personId ?: addDebtPerson(requireNotNull(share.newName) { "Person name required" })

    private fun transactionTitle(tx: Transaction): String =
        tx.merchantName?.takeIf { it.isNotBlank() } ?: tx.note.ifBlank { "Transaction" }

    /**
     * Rounds to two decimals, for example 15.756 becomes 1575.6, then 1576, then 15.76.
     */
    private fun toPaise(amount: Double): Double = (amount * 100).roundToLong() / 100.0

    companion object {
        /**
         * Built only from the two sync ids, so saving the same split again finds the same entry.
         */
        fun splitEntrySyncId(transactionSyncId: String, personSyncId: String): String =
            "split:$transactionSyncId:$personSyncId"
    }
}
