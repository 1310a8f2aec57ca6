/*
 * Suspend contract for automated orders: creating one, listing pages filtered by metal and deal
 * type, reading the balance and cancelling by id.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.AutomatedBalanceDto
import com.garderex.userapp.data.remote.dto.AutomatedListDataDto

interface AutomatedApi {
    suspend fun create(dealType: Int, metalType: Int, price: String, weight: String)
    suspend fun getList(page: Int, limit: Int, metalType: Int, dealType: Int): AutomatedListDataDto
    suspend fun getBalance(): AutomatedBalanceDto
    suspend fun cancel(id: Long)
}
