/*
 * Provides the shopping catalog configuration and paged product results for a ShoppingQuery.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.ShoppingCatalog
import com.garderex.userapp.domain.model.ShoppingPage
import com.garderex.userapp.domain.model.ShoppingQuery

interface ShoppingCatalogRepository {
    suspend fun config(): ApiResult<ShoppingCatalog>
    /**
     * countOnly defaults to false, so a plain call asks for a normal page of results.
     */
    suspend fun products(query: ShoppingQuery, page: Int, countOnly: Boolean = false): ApiResult<ShoppingPage>
}
