/*
 * Bundles a web URL with an image list and an index.
 */
package com.garderex.userapp.feature.home

internal data class BannerWebPreview(
    val url: String,
    val images: List<String>,
    val index: Int,
)
