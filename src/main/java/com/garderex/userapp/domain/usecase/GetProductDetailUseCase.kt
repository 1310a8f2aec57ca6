/*
 * Loads one product's detail by id through the product repository. An optional type is passed
 * along unchanged.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.domain.repository.ProductRepository

class GetProductDetailUseCase(
    private val repository: ProductRepository,
) : UseCaseWithParam<GetProductDetailUseCase.Params, ApiResult<Product>> {

    /**
     * type defaults to null, so Params(42) requests product 42 without a type.
     */
    data class Params(val id: Long, val type: String? = null)

    override suspend operator fun invoke(param: Params): ApiResult<Product> =
        repository.getProductDetail(param.id, param.type)
}
