/*
 * Header pieces for the order submission screen: a 24dp back icon and a Medium-weight, dark title
 * in the pageTitle style. Both are BoxScope extensions meant to be placed inside a Box.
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
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

private val TextDark = AppColors.textPrimary

@Composable
fun BoxScope.SubmitOrderBackIcon() {
    // Uses the settings back-vector drawable, and its contentDescription gives screen readers the
    // word for "back".
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
    )
}

@Composable
fun BoxScope.SubmitOrderTitle(it: String) {
    Text(
        text = it,
        color = TextDark,
        fontWeight = FontWeight.Medium,
        style = AppTypography.pageTitle,
    )
}
