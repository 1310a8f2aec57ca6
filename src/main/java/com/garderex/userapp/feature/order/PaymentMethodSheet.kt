/*
 * Draws a full-screen dimmed overlay with a bottom sheet where the user picks one payment option
 * and confirms it. The chosen row is held as an index in local Compose state, and each row's
 * payType picks its icon. Taps on the backdrop or the close symbol call onDismiss. The confirm
 * button passes the selected option's payType to onConfirm. All taps go through noRippleClickable,
 * so nothing in the sheet shows a ripple.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_alipay_vector
import userapp.shared.generated.resources.figma_order_wallet_vector
import userapp.shared.generated.resources.my_beibi
import userapp.shared.generated.resources.select_active
import userapp.shared.generated.resources.select_normal

/**
 * The alpha byte 0x88 makes the backdrop partly see-through, so the screen behind stays visible
 * while it is dimmed.
 */
private val Overlay = Color(0x88000000)
private val SheetBg = AppColors.surface
private val Gold = Color(0xFFF8C008)
private val TextDark = AppColors.textBody
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint
/**
 * SelectedBorder holds the same ARGB value as Gold, and nothing in this file reads it.
 */
private val SelectedBorder = Color(0xFFF8C008)

/**
 * The defaults let the sheet be shown with only one option and no-op callbacks. The caller
 * controls visibility: the sheet never removes itself, and onDismiss only reports the tap.
 */
@Composable
internal fun PaymentMethodSheet(
    options: List<PaymentOption> = listOf(
        PaymentOption("支付宝支付", "alipay")
    ),
    onDismiss: () -> Unit = {},
    onConfirm: (paymentType: String) -> Unit = {},
    totalAmount: String = "¥0.00",
) {
    // The selection starts at the first option and survives recomposition, but it is not keyed on
    // options. If the list shrinks below the index, no row shows as selected until the user taps
    // one.
    var selectedIndex by remember { mutableIntStateOf(0) }

    // The outer Box fills the screen, so a tap anywhere outside the sheet reaches this handler and
    // dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Overlay)
            .noRippleClickable(onDismiss),
    ) {
        // The empty click handler takes taps inside the sheet, so they never reach the backdrop's
        // onDismiss. Without it, tapping blank space in the sheet would close it.
        // navigationBarsPadding comes before the inner padding, so the content clears the system
        // navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(AppShapes.bottomSheet)
                .background(SheetBg)
                .noRippleClickable {}
                .navigationBarsPadding()
                .padding(AppSpacing.large),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "选择支付方式",
                    style = AppTypography.sectionTitle,
                    color = TextDark,
                    fontWeight = FontWeight.Bold,
                )
                // The close symbol is a plain Text with its own click handler and calls the same
                // onDismiss as the backdrop.
                Text(
                    text = "×",
                    style = AppTypography.largeSymbol,
                    color = TextGray,
                    modifier = Modifier.noRippleClickable(onDismiss),
                )
            }

            Spacer(Modifier.height(AppSpacing.large))

            // Payment options
            options.forEachIndexed { index, option ->
                val isSelected = index == selectedIndex

                // Tapping anywhere on the row selects it. The icon comes from payType: "alipay"
                // and "yue" have their own drawables, and any other value falls back to my_beibi.
                // For example, an option with payType "card" shows the my_beibi image.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = AppSpacing.small)
                        .noRippleClickable { selectedIndex = index },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Payment icon
                    Image(
                        painter = painterResource(
                            when (option.payType) {
                                "alipay" -> Res.drawable.figma_order_alipay_vector
                                "yue" -> Res.drawable.figma_order_wallet_vector
                                else -> Res.drawable.my_beibi
                            }
                        ),
                        contentDescription = option.name,
                        modifier = Modifier.size(28.dp),
                    )

                    Spacer(Modifier.width(AppSpacing.small))

                    // Name + subtitle
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = option.name,
                            style = AppTypography.body,
                            color = TextDark,
                        )
                        // A blank subtitle, such as the default from the sample option, skips the
                        // second line, so single-line rows stay compact.
                        if (option.subtitle.isNotBlank()) {
                            Text(
                                text = option.subtitle,
                                style = AppTypography.hint,
                                color = TextHint,
                            )
                        }
                    }

                    // Selection indicator
                    Image(
                        painter = painterResource(
                            if (isSelected) Res.drawable.select_active
                            else Res.drawable.select_normal
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            Spacer(Modifier.height(AppSpacing.large))

            // Bottom bar: total + confirm
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // totalAmount is shown as given, so the caller must format it, currency symbol
                // included, as in the default "¥0.00".
                Text(
                    text = "合计 $totalAmount",
                    style = AppTypography.body,
                    color = TextDark,
                    fontWeight = FontWeight.Bold,
                )

                // heightIn sets only a minimum of 44dp, so the button can grow taller if the label
                // text is larger.
                Box(
                    modifier = Modifier
                        .width(160.dp)
                        .heightIn(min = 44.dp)
                        .clip(AppShapes.pill)
                        .background(Gold)
                        .noRippleClickable {
                            // getOrNull keeps an empty list or a stale index from throwing. In
                            // that case onConfirm receives an empty string instead of a payType.
                            // The sheet stays open after confirming, and closing it is left to the
                            // caller.
                            onConfirm(options.getOrNull(selectedIndex)?.payType ?: "")
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "确认支付",
                        style = AppTypography.sectionTitle,
                        color = TextDark,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // Each call site keeps its own remembered interaction source across recompositions. Passing
    // indication = null turns off the visual feedback but keeps click handling and accessibility
    // semantics.
    val interactionSource = remember { MutableInteractionSource() }
    return this.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
