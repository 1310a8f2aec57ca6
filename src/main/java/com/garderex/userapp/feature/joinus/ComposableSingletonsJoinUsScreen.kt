/*
 * Holds two composable slots for the join-us top bar as values on a single object, so each slot is
 * one lambda instance reused wherever it is passed. One draws the back-button face inside a
 * BoxScope, and the title slot draws nothing for any string it receives.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppShapes

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_join_back_vector

// Shared top bar slots of the join-us screen.
object `ComposableSingletons$JoinUsScreenKt` {
    // Round translucent back button.
    internal val `lambda$276399463`: @Composable BoxScope.() -> Unit = {
        Box(modifier = Modifier.size(26.dp).clip(AppShapes.circle).background(Color.White.copy(alpha = 0.19f)), contentAlignment = Alignment.Center) {
            // The 18dp icon sits centred in the 26dp circle, leaving 4dp on each side. The text is
            // the content description that accessibility services read.
            Image(painterResource(Res.drawable.figma_join_back_vector), "返回", modifier = Modifier.size(18.dp))
        }
    }

    // Empty title slot.
    internal val `lambda$_762631526`: @Composable BoxScope.(String) -> Unit = {
    }
}
