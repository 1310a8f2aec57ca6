/*
 * Returns null for every product; the Nothing? return type admits no other value.
 */
package com.garderex.userapp.feature.product

import com.garderex.userapp.domain.model.Product

// Default key selector: grid items get no explicit key
object ProductGridNoKey : (Product) -> Nothing? {
    override fun invoke(product: Product): Nothing? = null
}
