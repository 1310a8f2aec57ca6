/*
 * Uploads an article image: each call fetches the article repository from the module and returns,
 * unchanged, its uploadImage result for the bytes and both strings.
 */
package com.garderex.userapp.ui.navigation

import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiResult

internal class ArticleImageUploader(
    private val module: SharedModule,
) : suspend (ByteArray, String, String) -> ApiResult<String> {
    override suspend fun invoke(
        bytes: ByteArray,
        first: String,
        second: String,
    ): ApiResult<String> = module.articleRepository().uploadImage(bytes, first, second)
}
