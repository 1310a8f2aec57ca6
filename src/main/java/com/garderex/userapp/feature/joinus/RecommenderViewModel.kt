/*
 * Holds the storage keys for the recommender guide and share agreement, and turns API errors into
 * text that can be shown to the user.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage

internal const val RECOMMENDER_INVITE_GUIDE_KEY = "recommender_invite_guide"
internal const val RECOMMENDER_SHARE_AGREEMENT_KEY = "recommender_share_agreement"

private fun ApiResult.Error.userMessage(fallback: String): String =
    if (message.contains("错误码", ignoreCase = true) || message.contains("error code", ignoreCase = true)) {
        fallback
    } else {
        message.toSafeUserMessage(fallback)
    }
