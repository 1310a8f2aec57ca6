/*
 * Supplies the per-index item content for a lazy address list by turning each index into an
 * AddressCard for that address.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garderex.userapp.domain.model.Address

internal class AddressItemContent(
    private val items: List<Address>,
    private val selectMode: Boolean,
    private val onSelect: (Address) -> Unit,
    private val onEdit: (Address) -> Unit,
    private val onDelete: (Address) -> Unit,
    private val onSetDefault: (Address) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items. Each callback is wrapped so the card's parameterless
        // actions pass back this exact address.
        val address = items[index]
        AddressCard(
            address = address,
            selectMode = selectMode,
            onSelect = { onSelect(address) },
            onEdit = { onEdit(address) },
            onDelete = { onDelete(address) },
            onSetDefault = { onSetDefault(address) }
        )
    }
}
