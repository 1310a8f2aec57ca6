/*
 * Swallows single and double taps on the bottom bar so layers underneath never receive them.
 */
package com.garderex.userapp.feature.live

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 底栏吞掉单击与双击，不再向下层传递 */
internal suspend fun PointerInputScope.consumeBottomBarTaps() {
    detectTapGestures(onDoubleTap = {}, onTap = {})
}
