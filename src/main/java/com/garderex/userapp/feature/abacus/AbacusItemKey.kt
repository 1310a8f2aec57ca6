/*
 * Turns a per-record key function into an index-based key lookup over one record list.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.domain.model.AbacusRecord

internal class AbacusItemKey(
    private val key: (AbacusRecord) -> Any,
    private val items: List<AbacusRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
