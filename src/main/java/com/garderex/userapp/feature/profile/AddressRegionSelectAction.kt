/*
 * Binds a fixed index to a selection callback, producing a parameterless action.
 */
package com.garderex.userapp.feature.profile

internal class AddressRegionSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelect(index)
    }
}
