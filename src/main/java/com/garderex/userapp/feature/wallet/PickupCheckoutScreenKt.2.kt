/*
 * Renders the pickup-store part of a checkout screen: a store header with fallback text for blank
 * fields, a notice about bringing an ID card, and two receiver inputs. PickupStoreContent only
 * reads PickupCheckoutState and passes each edit to the caller's callbacks. It holds no text state
 * of its own, so the fields show a new value only after the caller writes it back into the state.
 * Both inputs go through PickupTextField, which shares styling and placeholder handling and
 * differs per field only in keyboard type and test tag.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Used both for the store tag background and the text cursor, so changing it recolours both.
 */
private val PickupThemeGold = AppColors.themePrimary

// Store tag, name, address and hours, followed by the receiver name and phone inputs.
@Composable
private fun PickupStoreContent(
    state: PickupCheckoutState,
    onNameChanged: (String) -> Unit,
    onPhoneChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.large),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the fill follows the tag shape, and padding comes
            // after it so the fill extends around the text.
            Text(
                text = "自提点",
                modifier = Modifier
                    .clip(AppShapes.tag)
                    .background(PickupThemeGold)
                    .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
                color = wTextDark,
                style = AppTypography.hint,
            )
            Spacer(modifier = Modifier.width(AppSpacing.compact))
            // isBlank means a name made only of spaces also shows the loading text instead of an
            // empty header.
            val storeName = state.pickupStoreName
            Text(
                text = if (storeName.isBlank()) "门店信息加载中" else storeName,
                color = wTextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        val storeAddress = state.pickupStoreAddress
        Text(
            text = if (storeAddress.isBlank()) "门店地址加载中" else storeAddress,
            color = wTextGray,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        val storeHours = state.pickupStoreHours
        // Only the value falls back to a dash, so the hours label always appears even before the
        // store data is filled in.
        Text(
            text = "营业时间：${if (storeHours.isBlank()) "-" else storeHours}",
            color = wTextHint,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // Uses the same clip, background and padding order as the store tag, but with the error
        // colour for the text.
        Text(
            text = "* 请携带本人身份证原件前往门店提货",
            modifier = Modifier
                .clip(AppShapes.tag)
                .background(Color(0x0DFF4500))
                .padding(AppSpacing.tiny),
            color = AppColors.error,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人姓名",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // The value always comes from state, so if onNameChanged does not update receiverName the
        // field appears to ignore typing. The test tag is the handle UI tests use to find this
        // input.
        PickupTextField(
            value = state.receiverName,
            placeholder = "请输入提货人真实姓名",
            onValueChange = onNameChanged,
            modifier = Modifier.testTag("pickup_receiver_name"),
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Text(
            text = "提货人手机号",
            color = wTextDark,
            style = AppTypography.body,
        )
        Spacer(modifier = Modifier.height(AppSpacing.compact))
        // KeyboardType.Phone only picks the soft keyboard layout. No filtering happens here, so
        // any text, including letters pasted in, reaches onPhoneChanged.
        PickupTextField(
            value = state.receiverPhone,
            placeholder = "请输入提货人手机号",
            onValueChange = onPhoneChanged,
            keyboardType = KeyboardType.Phone,
            modifier = Modifier.testTag("pickup_receiver_phone"),
        )
    }
}

/**
 * The caller's modifier starts the chain, so its test tag covers the whole field. Clip precedes
 * background so the fill is rounded, the border is drawn on the clipped shape, and padding comes
 * last to inset the text inside the border.
 */
@Composable
private fun PickupTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(AppShapes.input)
            .background(wInputBg)
            .border(AppBorders.standard, AppColors.border, AppShapes.input)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.medium),
        textStyle = AppTypography.body.copy(color = wTextDark),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(PickupThemeGold),
        // Shows the placeholder behind the input while the value is empty.
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Checks isEmpty rather than isBlank as the header does, so a single typed space
                // already hides the placeholder.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = wTextHint,
                        style = AppTypography.body,
                    )
                }
                // Called after the placeholder so the real text draws on top of it in the Box. The
                // decoration box must call it for the field to show and accept input.
                innerTextField()
            }
        },
    )
}
