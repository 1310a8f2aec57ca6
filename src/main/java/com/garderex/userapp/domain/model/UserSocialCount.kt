/*
 * User social counters, zero by default.
 */
package com.garderex.userapp.domain.model

data class UserSocialCount(
    val followCount: Int = 0,
    val fansCount: Int = 0,
    val likeCount: Int = 0,
    val collectCount: Int = 0,
    val followMark: Boolean = false,
) {
    /**
     * Recomputed on every read: likeCount 3 plus collectCount 4 gives 7.
     */
    val likeAndCollect: Int get() = likeCount + collectCount
}
