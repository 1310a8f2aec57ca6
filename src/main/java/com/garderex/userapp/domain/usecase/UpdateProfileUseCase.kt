/*
 * Checks the nickname, avatar size and age of a profile edit in that order, skipping any that are
 * null. It returns a code -1 error at the first failure, so only one problem is reported. If all
 * pass, the text fields and age go to the repository update.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.repository.UserRepository

/**
 * 编辑资料：先做必要校验再委托仓库。
 * 可空参数为 null 时跳过对应校验；有值时校验其范围。
 */
class UpdateProfileUseCase(
    private val repository: UserRepository
) : UseCaseWithParam<UpdateProfileUseCase.Params, ApiResult<User>> {

    data class Params(
        val nickname: String? = null,
        val avatarUrl: String? = null,
        val gender: String? = null,
        val signature: String? = null,
        val address: String? = null,
        val age: Int? = null,
        val avatarSizeBytes: Long? = null  // 头像二进制字节数，仅用于大小校验
    )

    override suspend fun invoke(param: Params): ApiResult<User> {
        /**
         * The return inside the inline let leaves invoke itself; the length is not trimmed, so a
         * single space passes the 1 to 20 range.
         */
        param.nickname?.let { n ->
            if (n.length !in NICKNAME_MIN_LENGTH..NICKNAME_MAX_LENGTH) {
                return ApiResult.Error(
                    code = VALIDATION_ERROR_CODE,
                    message = "昵称长度应为 $NICKNAME_MIN_LENGTH..$NICKNAME_MAX_LENGTH 个字符"
                )
            }
        }
        /**
         * The avatar size only feeds this check and is never passed to the repository.
         */
        param.avatarSizeBytes?.let { size ->
            if (size > MAX_AVATAR_SIZE_BYTES) {
                return ApiResult.Error(VALIDATION_ERROR_CODE, "头像大小不能超过 5MB")
            }
        }
        /**
         * Both ends are inclusive: 0 and 150 pass, -1 and 151 fail.
         */
        param.age?.let { age ->
            if (age !in 0..MAX_AGE) {
                return ApiResult.Error(VALIDATION_ERROR_CODE, "年龄应在 0～$MAX_AGE 岁之间")
            }
        }
        return repository.updateProfile(
            nickname = param.nickname,
            avatarUrl = param.avatarUrl,
            gender = param.gender,
            signature = param.signature,
            address = param.address,
            age = param.age
        )
    }

    companion object {
        const val VALIDATION_ERROR_CODE = -1
        const val NICKNAME_MIN_LENGTH = 1
        const val NICKNAME_MAX_LENGTH = 20
        const val MAX_AGE = 150
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes; a file of exactly this size passes because the check
         * is strictly greater-than.
         */
        const val MAX_AVATAR_SIZE_BYTES = 5L * 1024L * 1024L
    }
}
