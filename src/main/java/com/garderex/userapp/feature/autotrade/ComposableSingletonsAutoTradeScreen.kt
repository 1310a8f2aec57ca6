package com.garderex.userapp.feature.autotrade

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

// Back arrow shown in the page scaffold's navigation slot
internal val backNavigationIcon: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "返回",
        modifier =
            Modifier
                .offset(x = (-10).dp)
                .size(20.dp),
        colorFilter = ColorFilter.tint(PrimaryText),
    )
}
