/*
 * Renders the delivery-address card on the pickup checkout screen. It finds the selected entry in
 * the state's address list and shows either a placeholder prompt or that address's details, with
 * an optional default tag, the address text, and the recipient and phone. A thin decorative line
 * sits along the bottom. Tapping anywhere on the card calls the supplied onClick.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import org.jetbrains.compose.resources.painterResource
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.address_line

/**
 * Theme primary colour, used here only as the background of the default tag.
 */
private val PickupThemeGold = AppColors.themePrimary

@Composable
private fun PickupAddressContent(state: PickupCheckoutState, onClick: () -> Unit) {
    // The address whose id matches the current selection, if any
    val selectedAddress = state.addresses.firstOrNull { it.id == state.selectedAddressId }
    // The Box lets the bottom line be aligned independently of the content. The 96dp minimum
    // height keeps the card from collapsing when only the one-line placeholder is shown. Because
    // padding comes after the click modifier, the padded margin is also tappable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .noRippleClickable(onClick)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium)
    ) {
        // This is null either when the list is empty or when selectedAddressId matches no entry.
        // The two cases get different wording and colours: red asks the user to add an address,
        // and gray asks them to pick one.
        if (selectedAddress == null) {
            Text(
                text = if (state.addresses.isEmpty()) "暂无可用地址，请先在地址管理中添加" else "请选择收货地址",
                modifier = Modifier.align(Alignment.CenterStart),
                color = if (state.addresses.isEmpty()) WRedTip else WTextGray,
                style = AppTypography.body
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The tag and its trailing gap appear only for a default address, so otherwise
                    // the text starts at the left edge.
                    if (selectedAddress.isDefault) {
                        Text(
                            text = "默认",
                            modifier = Modifier
                                .clip(AppShapes.tag)
                                .background(PickupThemeGold)
                                .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                            color = WTextDark,
                            style = AppTypography.hint
                        )
                        Spacer(modifier = Modifier.width(AppSpacing.tiny))
                    }
                    // weight(1f) gives the address whatever width remains after the tag. Long text
                    // wraps to at most two lines and then ends in an ellipsis instead of pushing
                    // the tag out.
                    Text(
                        text = pickupAddressText(selectedAddress),
                        modifier = Modifier.weight(1f),
                        color = WTextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                Spacer(modifier = Modifier.height(AppSpacing.medium))
                Text(
                    text = "${selectedAddress.recipient}   ${selectedAddress.phone}",
                    color = WTextGray,
                    style = AppTypography.body
                )
                // Extra bottom space so the text keeps clear of the 2dp line drawn at the bottom
                // of the Box.
                Spacer(modifier = Modifier.height(AppSpacing.small))
            }
        }
        // FillBounds stretches the image to the full width at a 2dp height, ignoring its aspect
        // ratio. It is declared last, so it draws above the content.
        Image(
            painter = painterResource(Res.drawable.address_line),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .align(Alignment.BottomCenter),
            contentScale = ContentScale.FillBounds
        )
    }
}
