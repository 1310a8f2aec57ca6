/*
 * Sends a pending material transfer to the wallet repository, or builds a local 400 error when its
 * metal code is unrecognised, then reports either result through finish.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult

internal suspend fun MaterialOperationsViewModel.confirmTransfer(pending: PendingMaterialTransfer) {
    val metalType = pending.metalType.toMetalType()
    val result = if (metalType == null) {
        ApiResult.Error(400, "金属类型无效")
    } else {
        walletRepository.transferMaterial(metalType, pending.weight, pending.phone, pending.name)
    }
    finish(result, "")
}
