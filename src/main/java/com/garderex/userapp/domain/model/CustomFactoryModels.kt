/*
 * Condenses a semicolon-separated list of label-colon-value entries into the values alone, joined
 * by full-width commas.
 */
package com.garderex.userapp.domain.model

/**
 * For example, "a：x;b:y;;c" gives "x，y，c".
 */
fun customFactoryProcessSummary(raw: String): String =
    raw.split('；', ';')
        .mapNotNull { segment ->
            val trimmed = segment.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            // A full-width colon is checked before an ASCII one, and only the text after the first
            // such colon is kept.
            val parts = when {
                trimmed.contains('：') -> trimmed.substringAfter('：')
                trimmed.contains(':') -> trimmed.substringAfter(':')
                else -> trimmed
            }.trim()
            // Entries with nothing after the colon are dropped.
            parts.takeIf { it.isNotEmpty() }
        }
        .joinToString("，")
