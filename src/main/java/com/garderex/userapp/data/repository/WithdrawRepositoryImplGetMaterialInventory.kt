/*
 * Fetches inventory for a metal type and turns it into MaterialInventory, dropping entries that
 * can't be used.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.MaterialInventory

internal suspend fun WithdrawRepositoryImpl.fetchMaterialInventory(metalType: Int): List<MaterialInventory> {
    return api.getMaterialInventory(metalType)
        .mapNotNull { dto ->
            // Entries without a valid id or a positive unit weight are skipped
            val unitWeight = dto.unitWeight?.toDoubleOrNull() ?: return@mapNotNull null
            if (dto.id <= 0L || unitWeight <= 0.0) return@mapNotNull null
            MaterialInventory(
                dto.id,
                dto.barType ?: dto.name ?: "${unitWeight}g金条",
                unitWeight,
                dto.stock.coerceAtLeast(0),
                dto.feePerGram?.toDoubleOrNull() ?: 0.0,
            )
        }
}
