/*
 * Keeps the product search history in key-value storage: newest keyword first, no repeats, at most
 * MAX_SIZE entries. add and clear return or leave the list the screen shows.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.core.storage.KeyValueStorage

class ProductSearchHistoryStore(private val storage: KeyValueStorage) {

    fun load(): List<String> =
        storage.getString(KEY)?.split(SEPARATOR)?.filter { it.isNotBlank() }.orEmpty()

    /** Moves [keyword] to the front, drops its older copy and the oldest beyond MAX_SIZE. */
    fun add(keyword: String): List<String> {
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return load()
        val history = (listOf(trimmed) + load().filterNot { it == trimmed }).take(MAX_SIZE)
        storage.putString(KEY, history.joinToString(SEPARATOR))
        return history
    }

    fun clear() {
        storage.remove(KEY)
    }

    private companion object {
        const val KEY = "product_search_history"
        const val SEPARATOR = "\n"
        const val MAX_SIZE = 10
    }
}
