package com.lanberio.parser.core

/** One field role inside a teach template. */
enum class TemplateField { LITERAL, AMOUNT, MERCHANT, ACCOUNT, NUMBER, TOKEN, DATE_WORD }
