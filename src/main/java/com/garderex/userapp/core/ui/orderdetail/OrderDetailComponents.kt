/*
 * Defines the back icon and the title as composable lambdas with a BoxScope receiver, for a
 * Box-based top bar. The title takes its color from OrderDetailStyle and its style from
 * AppTypography.
 */
package com.garderex.userapp.core.ui.orderdetail

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_settings_back_vector

/**
 * Shifts the 24dp icon 8dp left. The offset moves only where it is drawn, so it keeps the same
 * space in the Box.
 */
internal val DetailTopBarLeading: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(24.dp).offset(x = (-8).dp),
    )
}

/**
 * Keeps the title to one line and sets Medium weight on top of the pageTitle style.
 */
internal val DetailTopBarTitle: @Composable BoxScope.(String) -> Unit = { title ->
    Text(
        text = title,
        color = OrderDetailStyle.PrimaryText,
        style = AppTypography.pageTitle,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}
