/*
 * Checks login input locally and calls the repository only when the checks pass, so both kinds of
 * failure come back as one ApiResult.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.domain.repository.AuthRepository

class LoginUseCase(
    private val repository: AuthRepository,
) : UseCaseWithParam<LoginUseCase.Params, ApiResult<Session>> {
    data class Params(
        val account: String,
        val password: String,
    )

    override suspend operator fun invoke(param: Params): ApiResult<Session> {
        if (param.account.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "请输入账号")
        }
        /**
         * Only an empty password is rejected, so a whitespace-only password reaches the
         * repository, while a blank account is stopped above.
         */
        if (param.password.isEmpty()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "请输入密码")
        }
        return repository.login(param.account, param.password)
    }

    companion object {
        const val VALIDATION_ERROR_CODE = -1
    }
}
