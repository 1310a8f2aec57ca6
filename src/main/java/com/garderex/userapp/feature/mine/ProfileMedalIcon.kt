/*
 * A medal's icon: the app's own artwork for the medals it ships pictures of, else the medal's
 * remote icon (the lit one when unlocked, the grey one otherwise).
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.domain.model.Medal
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.medal_real_name_verified
import userapp.shared.generated.resources.medal_recommender
import userapp.shared.generated.resources.medal_shopping_agent

/** The bundled picture of a medal, matched by its title; null for medals drawn from their URLs. */
fun getLocalMedalArtwork(medal: Medal): DrawableResource? = when {
    "实名" in medal.title -> Res.drawable.medal_real_name_verified
    "推荐" in medal.title -> Res.drawable.medal_recommender
    "代购" in medal.title -> Res.drawable.medal_shopping_agent
    else -> null
}

@Composable
fun ProfileMedalIcon(medal: Medal, modifier: Modifier = Modifier) {
    val local = getLocalMedalArtwork(medal)
    if (local != null) {
        Image(painterResource(local), contentDescription = medal.title, modifier = modifier, contentScale = ContentScale.Fit)
    } else {
        val url = if (medal.unlocked) medal.iconUrl else medal.iconFailUrl.ifBlank { medal.iconUrl }
        AsyncImage(
            model = rememberCachedUrlImage(url),
            contentDescription = medal.title,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}
