/*
 * Keeps a stack of back callbacks in Compose snapshot state, so readers of hasHandlers recompose
 * when it changes. register pushes an entry, and handleBack then runs only the newest entry or
 * falls back when the stack is empty.
 */
package com.garderex.userapp.core.ui

import androidx.compose.runtime.mutableStateListOf

class AppBackDispatcher {
    private var nextId = 0L
    private data class Entry(
        val id: Long,
        val onBack: () -> Unit,
    )
    private val entries = mutableStateListOf<Entry>()

    val hasHandlers: Boolean get() = entries.isNotEmpty()

    internal fun register(onBack: () -> Unit): AppBackRegistration {
        val entry = Entry(nextId++, onBack)
        entries.add(entry)
        return object : AppBackRegistration {
            override fun dispose() {
                // Removing by id rather than by position stays correct when registrations are
                // disposed out of order.
                entries.removeAll { it.id == entry.id }
            }
        }
    }

    // The most recently registered handler wins; otherwise the fallback decides.
    fun handleBack(fallback: () -> Boolean): Boolean {
        val entry = entries.lastOrNull() ?: return fallback()
        entry.onBack()
        return true
    }
}
