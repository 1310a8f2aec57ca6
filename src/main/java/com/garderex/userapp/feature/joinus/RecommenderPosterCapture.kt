/*
 * Turns a drawn poster layer into PNG bytes, taking the snapshot on the caller's context and
 * encoding elsewhere.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.layer.GraphicsLayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun captureRecommenderPoster(layer: GraphicsLayer): ByteArray {
    // Wait one frame so the layer holds the drawn poster before capturing it
    withFrameNanos { }
    val bitmap = layer.toImageBitmap()
    // PNG encoding is CPU work, so it moves to Dispatchers.Default.
    return withContext(Dispatchers.Default) { recommenderPosterPng(bitmap) }
}
