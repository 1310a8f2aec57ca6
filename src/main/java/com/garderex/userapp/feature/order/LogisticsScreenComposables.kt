/*
 * Small Compose pieces for the logistics screen header: a 24dp back-arrow image and a bold title.
 * Both are BoxScope extensions, so they can only be called inside a Box.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_logistics_back_vector

@Composable
fun BoxScope.LogisticsBackIcon() {
    // The content description means "back", so screen readers have a label for an icon that shows
    // no text.
    Image(
        painter = painterResource(Res.drawable.figma_logistics_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
    )
}

@Composable
fun BoxScope.LogisticsTitle(it: String) {
    // The color comes from LogisticsText, and the weight is set to bold on top of the sectionTitle
    // style.
    Text(
        text = it,
        color = LogisticsText,
        fontWeight = FontWeight.Bold,
        style = AppTypography.sectionTitle,
    )
}
