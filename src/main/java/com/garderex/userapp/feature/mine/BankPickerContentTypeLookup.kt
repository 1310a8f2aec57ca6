/*
 * Resolves a list index to the content type of that string item.
 */
package com.garderex.userapp.feature.mine

private class BankPickerContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
