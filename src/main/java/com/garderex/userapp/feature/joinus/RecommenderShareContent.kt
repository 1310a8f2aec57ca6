/*
 * Builds the share payload for a recommender invitation around the registration web link. It
 * returns null when no link can be made for the given environment.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.navigation.H5Routes

internal fun recommenderShareContent(
    data: RecommenderData,
    environment: ApiEnvironment = ApiConfig.current,
): AppShareContent? {
    val webUrl = H5Routes.recommenderRegistration(data.inviteCode, environment) ?: return null
    // A nickname that is blank after trimming, such as two spaces, falls back to a generic name in
    // the share text.
    val displayName = data.nickname.trim().ifEmpty { "好友" }
    return AppShareContent(
        title = "邀请你加入水贝搬运工",
        description = "【$displayName】邀你一起逛金饰",
        url = webUrl,
        thumbnailResourcePath = "files/recommender_share_thumbnail.png",
    )
}
