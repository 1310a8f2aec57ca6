/*
 * Draws the room's floating likes: each FloatingLike is one of the ten live_like hearts, centred on
 * its start (the tap in the room, or the like button for likes anchored to it) and animated for two
 * seconds by the floating-heart animations: drifting sideways and up, turning, scaling and fading.
 * The view model drops each like once its animation is over.
 */
package com.garderex.userapp.feature.live

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.live_like_01
import userapp.shared.generated.resources.live_like_02
import userapp.shared.generated.resources.live_like_03
import userapp.shared.generated.resources.live_like_04
import userapp.shared.generated.resources.live_like_05
import userapp.shared.generated.resources.live_like_06
import userapp.shared.generated.resources.live_like_07
import userapp.shared.generated.resources.live_like_08
import userapp.shared.generated.resources.live_like_09
import userapp.shared.generated.resources.live_like_10
import kotlin.math.roundToInt

private val heartImages = listOf(
    Res.drawable.live_like_01, Res.drawable.live_like_02, Res.drawable.live_like_03, Res.drawable.live_like_04,
    Res.drawable.live_like_05, Res.drawable.live_like_06, Res.drawable.live_like_07, Res.drawable.live_like_08,
    Res.drawable.live_like_09, Res.drawable.live_like_10,
)

/** [likeButton] is the like button's centre in the room, in pixels like the likes' own positions. */
@Composable
internal fun FloatingLikeHearts(likes: List<FloatingLike>, likeButton: Offset, modifier: Modifier = Modifier) {
    val density = LocalDensity.current.density
    Box(modifier) {
        likes.forEach { like ->
            key(like.id) {
                val driftX = remember { Animatable(0f) }
                val driftY = remember { Animatable(0f) }
                val rotation = remember { Animatable(like.rotation) }
                val scale = remember { Animatable(1f) }
                val alpha = remember { Animatable(1f) }
                LaunchedEffect(like.id) {
                    // The drifts are held in dp and drawn in pixels.
                    launch { driftX.driftXHeart(like.driftX * density) }
                    launch { driftY.driftYHeart(like.driftY * density) }
                    launch { rotation.rotateHeart(like) }
                    launch { scale.scaleHeart(like) }
                    launch { animateFloatingHeartAlpha(alpha) }
                }
                val start = if (like.anchoredToLikeButton) likeButton else Offset(like.x, like.y)
                Image(
                    painter = painterResource(heartImages[like.imageIndex.mod(heartImages.size)]),
                    contentDescription = null,
                    modifier = Modifier
                        .testTag("live_floating_like")
                        .offset {
                            val half = like.size.dp.toPx() / 2
                            IntOffset((start.x - half).roundToInt(), (start.y - half).roundToInt())
                        }
                        .size(like.size.dp)
                        .graphicsLayer {
                            translationX = driftX.value
                            translationY = driftY.value
                            rotationZ = rotation.value
                            scaleX = scale.value
                            scaleY = scale.value
                            this.alpha = alpha.value
                        },
                )
            }
        }
    }
}
