/*
 * Checks real-name input locally and submits it only when it passes; each check returns an
 * ApiResult.Error with code -1 and a message, in order name, ID number, photo URL.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.repository.UserRepository

class RealNameVerifyUseCase(
    private val repository: UserRepository,
) : UseCaseWithParam<RealNameVerifyUseCase.Params, ApiResult<User>> {

    data class Params(
        val name: String,
        val idNumber: String,
        val photoUrl: String,
    )

    override suspend operator fun invoke(param: Params): ApiResult<User> {
        if (param.name.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "姓名不能为空")
        }
        val idTrimmed = param.idNumber.trim()
        if (idTrimmed.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "身份证号不能为空")
        }
        /**
         * The trimmed ID must be exactly 15 or 18 characters; a 17-character value fails, and
         * content is not checked.
         */
        if (idTrimmed.length != ID_LENGTH_FIRST_GEN && idTrimmed.length != ID_LENGTH_SECOND_GEN) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "身份证号格式不正确，应为 15 位或 18 位")
        }
        if (param.photoUrl.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "证件照不能为空")
        }
        /**
         * Sends the trimmed idNumber that passed validation.
         */
        return repository.submitRealName(param.name, idTrimmed, param.photoUrl)
    }

    companion object {
        const val ID_LENGTH_FIRST_GEN = 15
        const val ID_LENGTH_SECOND_GEN = 18
        const val VALIDATION_ERROR_CODE = -1
    }
}
