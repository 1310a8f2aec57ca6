/*
 * Key function that ignores its argument and always returns null, whatever the item.
 */
package com.garderex.userapp.feature.order

internal object FlashSaleDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
