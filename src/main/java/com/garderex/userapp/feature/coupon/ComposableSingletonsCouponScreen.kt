/*
 * Keeps two composable lambdas as fields of one object, so the coupon screen passes the same
 * instances each time: a back-arrow image for a Box slot and a retry label for a Row slot.
 */
package com.garderex.userapp.feature.coupon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_coupon_back_vector

/**
 * Each field is built once, when the object is first used, and internal limits the lambdas to this
 * module.
 */
internal object ComposableSingletonsCouponScreenKt {
    // Back arrow icon shown in the page scaffold
    val backIcon: @Composable BoxScope.() -> Unit = {
        Image(
            painter = painterResource(Res.drawable.figma_coupon_back_vector),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp)
        )
    }

    // Label of the retry button shown when loading failed
    val retryLoadText: @Composable RowScope.() -> Unit = {
        Text(
            text = "加载失败，点击重试",
            color = CouponMuted,
            style = AppTypography.hint
        )
    }
}
