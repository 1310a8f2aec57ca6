/*
 * Maps any picker item to a null content type, ignoring the item.
 */
package com.garderex.userapp.feature.mine

private object BankPickerNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
