/*
 * Gets a product detail by product id and a receiving account by metal code, both returned as
 * ReceivingAccount.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.ReceivingAccount

interface GoldBarOrderRepository {
    suspend fun getProductDetail(productId: Long): ApiResult<ReceivingAccount?>

    suspend fun getReceivingAccount(metalCode: Int): ApiResult<ReceivingAccount?>
}
