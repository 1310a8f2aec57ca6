/*
 * Holds one home banner's image and link target; the extra link fields default to empty strings.
 */
package com.garderex.userapp.domain.model

data class HomeBanner(
    val imageUrl: String,
    val linkUrl: String,
    val linkType: String = "",
    val targetId: String = "",
    val webTitle: String = "",
)
