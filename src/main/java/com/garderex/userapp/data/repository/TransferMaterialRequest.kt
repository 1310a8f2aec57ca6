/*
 * Sends a metal transfer to the API with the metal's code as ticker, the weight unchanged and the
 * real name trimmed.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.domain.model.MetalType

internal suspend fun WalletRepositoryImpl.transferMaterialRequest(
    metalType: MetalType,
    normalized: String,
    phone: String,
    realName: String
) {
    api.transferMaterial(
        metalType = metalType.code,
        weight = normalized,
        phone = phone,
        realName = realName.trim(),
    )
}
