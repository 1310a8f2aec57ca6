/*
 * Builds the address editing form as one rounded card: name and phone input rows, a region row and
 * a multi-line detail field, with dividers between them. Every value comes in from the caller and
 * every edit goes back out through a callback, so the caller owns the state. A field changes only
 * after the caller passes the new value back in. The card never changes the region itself; it only
 * forwards a tap through onOpenRegion. Test tags on the card and on each input let UI tests find
 * them.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Address form card: name, phone, region and detail inputs.
@Composable
private fun AddressFormCard(
    name: String,
    phone: String,
    region: String,
    detail: String,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onOpenRegion: () -> Unit,
    onDetailChange: (String) -> Unit,
) {
    // Modifier order matters here: clip comes before background so the fill follows the card's
    // rounded shape. Padding comes last so the background also covers the padded edge. heightIn
    // keeps the card at least formCardHeight tall even when its rows need less.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressFormLayout.formCardHeight)
            .testTag("address_form_card")
            .clip(AppShapes.card)
            .background(CardBg)
            .padding(horizontal = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AddressInputRow(
            label = "姓名",
            value = name,
            placeholder = "请输入姓名",
            onValueChange = onNameChange,
            modifier = Modifier.testTag("address_name_input"),
        )
        AddressDivider()
        AddressInputRow(
            label = "联系电话",
            value = phone,
            placeholder = "请输入联系电话",
            onValueChange = onPhoneChange,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.testTag("address_phone_input"),
        )
        AddressDivider()
        // Region gets a click callback but no change callback, unlike the text rows above.
        AddressRegionRow(region = region, onClick = onOpenRegion)
        AddressDivider()
        // The detail section reserves at least 138.dp. spacedBy puts a small, fixed gap between
        // the label and the field.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 138.dp)
                .padding(vertical = AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "详细地址",
                color = TextDark,
                lineHeight = AppTypography.body.lineHeight,
                style = AppTypography.body,
            )
            // The field is controlled by the detail parameter, not by internal state. Text the
            // user types shows up only once onDetailChange leads the caller to recompose with the
            // updated string.
            BasicTextField(
                value = detail,
                onValueChange = onDetailChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .testTag("address_detail_input")
                    .clip(AppShapes.tag)
                    .background(PageBg)
                    .padding(AppSpacing.medium),
                textStyle = AppTypography.body.copy(color = TextDark),
                cursorBrush = SolidColor(Gold),
                decorationBox = { innerTextField ->
                    // Placeholder shown while the detail field is empty
                    if (detail.isEmpty()) {
                        // The placeholder depends on the detail parameter, so it disappears as
                        // soon as the caller feeds back any non-empty value.
                        Text(
                            text = "请填写具体地址",
                            color = TextHint,
                            lineHeight = AppTypography.body.lineHeight,
                            style = AppTypography.body,
                        )
                    }
                    innerTextField()
                },
            )
        }
    }
}

/**
 * These aliases map theme colors to the names used above. Only TextDark is internal, so other
 * files in the module can reuse it. The rest stay private to this file.
 */
private val PageBg = AppColors.background
private val CardBg = AppColors.surface
internal val TextDark = AppColors.textPrimary
private val Gold = AppColors.actionGold
private val TextHint = AppColors.textHint
