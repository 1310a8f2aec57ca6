/*
 * Provides a key function that returns null for every item, whatever its type.
 */
package com.garderex.userapp.feature.abacus

// Default lazy-list key: no key for any item.
internal object AbacusItemNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
