package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

/**
 * Stores the tapped image URL in shared state, replacing any URL already being previewed.
 */
private class PreviewImageUrlUpdater(
    private val previewImageUrlState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        previewImageUrlState.value = url
    }
}
