/*
 * Click handler that reports its fixed tab key to onSelect.
 */
package com.garderex.userapp.feature.groupbuy

private class GroupBuyTabClick(
    private val onSelect: (String) -> Unit,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(key)
    }
}
