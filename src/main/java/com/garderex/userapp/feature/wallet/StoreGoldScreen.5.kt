/*
 * Renders the express-delivery card of the store gold screen from a StoreGoldState snapshot and
 * reports every user action as a StoreGoldEvent through onEvent, so the card holds no business
 * state of its own. The only local state is the text field's focus flag and a bring-into-view
 * requester. Together with the keyboard inset, they scroll the input row above the soft keyboard.
 * Typed text, scan progress, picked images and upload progress all come back in through state
 * after the event handler updates it.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.shop_scan
import userapp.shared.generated.resources.store_gold_package

// The express-delivery card of the store gold screen: the tracking number field with its
// scan button, and the upload area for delivery photos.
@Composable
private fun ExpressCard(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // Remembered so the same requester survives recomposition. It is attached to the whole input
    // Row below, so the label and scan button scroll into view along with the text.
    val viewportBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Written by onFocusChanged on the text field and used as a LaunchedEffect key, so a focus
    // change restarts the effect.
    val expressFocused = remember { mutableStateOf(false) }
    // Keyboard height in pixels, read during composition, so the card recomposes as the inset
    // changes. It is 0 while the keyboard is hidden.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused tracking number field visible above the keyboard.
    LaunchedEffect(expressFocused.value, imeBottom) {
        if (expressFocused.value && imeBottom > 0) {
            viewportBringIntoViewRequester.bringIntoView()
        }
    }
    // Modifier order matters here. The shadow comes before clip so it draws outside the card
    // shape. The background follows clip so it takes the card's rounded shape. Padding comes last
    // so the background also covers the padded area. heightIn sets only a minimum, so the card can
    // grow with the uploaded images.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = StoreGoldLayout.expressCardHeight)
            .shadow(AppElevation.raised, AppShapes.card, ambientColor = Color(0x08000000), spotColor = Color(0x08000000))
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            .testTag("store_gold_express_card"),
    ) {
        SectionHeader(Res.drawable.store_gold_package, "快递信息")
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = StoreGoldLayout.fieldHeight)
                .clip(AppShapes.tag)
                .background(AppColors.surface)
                .border(AppBorders.standard, StoreGoldBorder, AppShapes.tag)
                .bringIntoViewRequester(viewportBringIntoViewRequester)
                .padding(horizontal = AppSpacing.medium)
                .testTag("store_gold_express_input"),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("快递单号", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            // The hint Text and the text field share this Box with end alignment, so the hint sits
            // where typed text would start. The hint is drawn only while state.expressNo is empty.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                if (state.expressNo.isEmpty()) {
                    Text("请输入快递单号", color = wTextHint, maxLines = 1, style = AppTypography.body)
                }
                // The field's value always comes from state. Typing only emits ExpressNoChanged,
                // so the text on screen changes once the handler writes the new value back into
                // state.expressNo.
                BasicTextField(
                    value = state.expressNo,
                    onValueChange = { onEvent(StoreGoldEvent.ExpressNoChanged(it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { expressFocused.value = it.isFocused },
                    textStyle = AppTypography.body.copy(
                        color = wTextDark,
                        textAlign = TextAlign.End,
                        lineHeight = AppTypography.proportionalLineHeight,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(StoreGoldAccent),
                )
            }
            // Square tap target sized to the minimum button height. It passes enabled = false
            // while scanningExpressNo is true, so it does not emit ScanExpressNo during a scan.
            Box(
                modifier = Modifier
                    .size(AppSizes.buttonMinHeight)
                    .clip(AppShapes.tag)
                    .clickableWhen(enabled = !state.scanningExpressNo) { onEvent(StoreGoldEvent.ScanExpressNo) }
                    .testTag("store_gold_express_scan"),
                contentAlignment = Alignment.Center,
            ) {
                // While a scan is in progress, a small accent-coloured spinner takes the place of
                // the scan icon.
                if (state.scanningExpressNo) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progressSmall),
                        color = StoreGoldAccent,
                        strokeWidth = AppBorders.progress,
                    )
                } else {
                    Image(
                        painter = painterResource(Res.drawable.shop_scan),
                        contentDescription = "扫描快递单号",
                        modifier = Modifier.size(AppSizes.iconMedium),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Text("快递图片", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(modifier = Modifier.height(AppSpacing.small))
        // The upload area gets the current mail images and the uploading flag from state. A tap
        // emits PickMailImage, and onRemove wraps whatever value the area passes back in
        // RemoveMailImage.
        DepositImageUploadArea(
            images = state.mailImages,
            hint = "点击上传快递单据照片",
            contentDescription = "快递图片",
            testTag = "store_gold_mail_upload",
            uploading = state.uploading,
            onClick = { onEvent(StoreGoldEvent.PickMailImage) },
            onRemove = { onEvent(StoreGoldEvent.RemoveMailImage(it)) },
        )
    }
}

/**
 * File-level aliases for the gold accent colour used by the cursor and spinner, and the border
 * colour used by the input row.
 */
private val StoreGoldAccent = AppColors.actionGold
private val StoreGoldBorder = AppColors.border
