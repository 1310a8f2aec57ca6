package com.garderex.userapp.feature.message

import androidx.compose.runtime.MutableState

/**
 * Stores the tapped video URL in shared state, replacing any URL already being previewed.
 */
private class PreviewVideoUrlUpdater(
    private val previewVideoUrlState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        previewVideoUrlState.value = url
    }
}
