/*
 * Turns a per-record content-type function into an index-based lookup over one list; results may
 * be null.
 */
package com.garderex.userapp.feature.abacus

import com.garderex.userapp.domain.model.AbacusRecord

internal class AbacusItemContentType(
    private val contentType: (AbacusRecord) -> Any?,
    private val items: List<AbacusRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
