/*
 * Form state for a video post: text, optional media URLs, and upload and submit progress flags.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState

data class VideoCreateState(
    val title: String = "",
    val content: String = "",
    val coverUrl: String? = null,
    val videoUrl: String? = null,
    val uploadingCover: Boolean = false,
    val uploadingVideo: Boolean = false,
    val submitting: Boolean = false,
    val editId: Long? = null,
) : UiState {
    /**
     * Computed getters, so copy() and equals() ignore these limits.
     */
    val titleMaxLength: Int get() = 20
    val contentMaxLength: Int get() = 150
}
