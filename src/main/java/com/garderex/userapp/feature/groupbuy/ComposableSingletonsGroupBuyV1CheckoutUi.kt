/*
 * Fixed pieces of composable content for the group-buy checkout screen, each built once as a value
 * of this object so it can be passed to slots as a ready-made lambda. The RowScope values fill
 * row-based slots such as button contents, the LazyItemScope value fills a lazy-list item, and the
 * plain one fits any slot. None of them reads state, so each renders the same way every time,
 * depending only on resources and the theme.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_no_address
import userapp.shared.generated.resources.shop_close

@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$GroupBuyV1CheckoutUiKt` {
    /**
     * Label for checking the payment result. The value at 43 has the same text and style, so
     * changing this wording leaves that one unchanged.
     */
    internal val `lambda$-789072075`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "查询支付结果",
                style = AppTypography.compactAction,
            )
        }

    /**
     * Label for closing the current payment. It is duplicated at 51 in the same way.
     */
    internal val `lambda$355889438`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "关闭本次支付",
                style = AppTypography.compactAction,
            )
        }

    internal val `lambda$1289929272`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "查询支付结果",
                style = AppTypography.compactAction,
            )
        }

    internal val `lambda$1895737697`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = "关闭本次支付",
                style = AppTypography.compactAction,
            )
        }

    /**
     * A 16 dp close icon whose content description tells screen readers it closes the address
     * picker.
     */
    internal val `lambda$627418118`: @Composable () -> Unit =
        @Composable {
            Image(
                painter = painterResource(Res.drawable.shop_close),
                contentDescription = "关闭地址选择",
                modifier = Modifier.size(16.dp),
            )
        }

    internal val `lambda$124176024`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Empty-state picture for when there is no shipping address, centred across the item's
            // full width at a fixed 207 by 168 dp.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(Res.drawable.group_no_address),
                    contentDescription = "暂无收货地址",
                    modifier = Modifier.size(width = 207.dp, height = 168.dp),
                )
            }
        }

    internal val `lambda$-1542217768`: @Composable RowScope.() -> Unit =
        @Composable {
            // fontWeight is given beside style. Text applies its explicit parameters over the
            // style, so the label stays bold whatever weight AppTypography.button sets.
            Text(text = "添加地址", fontWeight = FontWeight.Bold, style = AppTypography.button)
        }
}
