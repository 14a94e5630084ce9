package com.lanberio.parser.core

/** One part of a template (a literal or a field). */
data class TemplatePart(val field: TemplateField, val text: String = "")
