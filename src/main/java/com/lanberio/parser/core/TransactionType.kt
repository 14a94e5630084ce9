/*
 * Lists six transaction kinds, from income and expense through to balance updates.
 */
package com.lanberio.parser.core

enum class TransactionType { INCOME, EXPENSE, CREDIT, TRANSFER, INVESTMENT, BALANCE_UPDATE }
