/*
 * Draws a fixed 20dp vector icon inside a Box, labelled for accessibility.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_product_back_vector

@Composable
private fun BoxScope.BackIcon() {
    // Size is applied before offset, so the icon still takes 20dp in layout while being drawn 6dp
    // further left.
    Image(
        painter = painterResource(Res.drawable.figma_product_back_vector),
        contentDescription = "返回",
        modifier = Modifier.size(20.dp).offset(x = (-6).dp),
    )
}
