/*
 * Resolves a list index to the key computed for that string item.
 */
package com.garderex.userapp.feature.mine

private class BankPickerKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
