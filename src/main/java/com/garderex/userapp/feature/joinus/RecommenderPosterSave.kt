/*
 * Hands the saver a capture lambda, so the layer is captured when the saver calls it, not before.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.ui.graphics.layer.GraphicsLayer

internal suspend fun saveRecommenderPoster(
    saver: RecommenderPosterSaver,
    layer: GraphicsLayer,
) {
    saver.save { captureRecommenderPoster(layer) }
}
