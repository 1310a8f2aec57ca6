/*
 * Shows the inspection report for a store-gold order and connects it to payment. The screen reads
 * UI state from the view model and sends user actions back as events. One-shot effects come back
 * from the view model: a toast, a request to start an Alipay payment, or navigation. The payment
 * result is returned to the view model as another event. Overlays stack in the outer Box in
 * declaration order, so the image preview draws above the toast, the spinner, the popup and the
 * footer.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.platform.AlipayResult
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBalanceDetail
import com.garderex.userapp.domain.model.metalTypeLabel
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.zfb_icon

/**
 * The view model decides every state change, and this function only renders state and forwards
 * callbacks.
 */
@Composable
fun StoreGoldReportScreen(
    viewModel: StoreGoldReportViewModel,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit = {},
    onNavigateToOrderList: () -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Held only in composition, so an active toast is lost if the screen leaves composition.
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        // One-shot effects from the view model: toast, payment and navigation
        viewModel.effect.collect { effect ->
            when (effect) {
                is StoreGoldReportEffect.ShowToast -> toast = effect.message
                is StoreGoldReportEffect.NavigateToOrderList -> onNavigateToOrderList()
                is StoreGoldReportEffect.LaunchAlipay -> {
                    // The collector handles effects one at a time, so any later effect waits until
                    // this branch returns.
                    val result = alipayPayment.pay(effect.orderInfo)
                    viewModel.onAlipayFinished(result is AlipayResult.Success || result is AlipayResult.Processing, result is AlipayResult.Cancelled, effect.callbackOrderNo)
                }
            }
        }
    }
    // The key is the message itself, so a new message cancels the running delay and restarts the
    // 1.8-second timer. Setting an equal string does not change the state, so it does not reset
    // the timer.
    LaunchedEffect(toast) {
        if (toast != null) { delay(1_800); toast = null }
    }

    Box(Modifier.fillMaxSize().background(wPageBg).testTag("store_gold_report_screen"), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            WalletPageTopBar("检测报告", "store_gold_report", onBack)
            // With weight(1f), this scrolling column takes whatever height is left under the top
            // bar.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                ReportStepCard(stepIndex = state.stepIndex)
                ReportDetailCard(
                    details = state.detectionDetails,
                    postage = state.order.postage,
                    totalWeight = state.totalDiscountedWeight,
                    inspectorNickname = state.order.inspectorNickname,
                    inspectionTime = state.order.inspectionTime,
                )
                // The images and videos cards are left out entirely when their lists are empty,
                // rather than shown blank.
                if (state.detectionImages.isNotEmpty()) {
                    // Only the tapped index is sent, and the view model fills previewImages and
                    // previewImageIndex to open the overlay.
                    ReportImagesCard(state.detectionImages, onPreview = { idx -> viewModel.sendEvent(StoreGoldReportEvent.PreviewImage(idx)) })
                }
                if (state.detectionVideos.isNotEmpty()) {
                    ReportVideosCard(state.detectionVideos)
                }
                // The footer is drawn over the content in the Box only when status is 2. This 72
                // dp gap lets the last card scroll clear of it.
                if (state.order.status == 2) { Spacer(Modifier.height(72.dp)) }
            }
        }
        if (state.order.status == 2) {
            ReportFooter(state.isSubmitting, onConfirm = { viewModel.sendEvent(StoreGoldReportEvent.ConfirmReport) })
        }

        if (state.showPaymentPopup) {
            ReportPaymentPopup(
                postage = state.order.postage,
                onDismiss = { viewModel.sendEvent(StoreGoldReportEvent.DismissPaymentPopup) },
                onConfirm = { viewModel.sendEvent(StoreGoldReportEvent.ConfirmPayment) },
            )
        }

        // This full-screen dimmed layer sits above the footer and the popup while isSubmitting is
        // true.
        if (state.isSubmitting) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = wGold)
            }
        }
        toast?.let { WalletToast(it, Modifier.align(Alignment.Center)) }

        // A null previewImages means no preview, so the overlay exists only while the view model
        // holds a list.
        state.previewImages?.let { images ->
            ReportImagePreviewOverlay(
                urls = images,
                initialIndex = state.previewImageIndex,
                onDismiss = { viewModel.sendEvent(StoreGoldReportEvent.DismissImagePreview) },
            )
        }
    }
}

/*
 * Draws a report flow's progress as a card of numbered steps. ReportStepCard walks
 * postalReportStepTitles once, emitting a circle with a title under it for each step and a short
 * bar between neighbours. The single stepIndex argument decides every colour, so the card shows
 * which steps are reached and which one is current.
 */
// Reads the current value of a string state.
private fun currentStateValue(state: MutableState<String>): String = state.value

/**
 * stepIndex is zero-based: steps at or before it count as reached. With four titles and stepIndex
 * 1, circles 1 and 2 are gold, only the second title is gold, and only the first bar is gold. A
 * negative value leaves everything grey, and a value past the last index turns every circle gold
 * while no title is gold.
 */
@Composable
private fun ReportStepCard(stepIndex: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each step's column takes an equal weight, so the steps share the row width evenly
            // while each bar keeps its fixed 10dp.
            postalReportStepTitles.forEachIndexed { index, title ->
                val isActive = index <= stepIndex
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(AppShapes.circle)
                            .background(if (isActive) wGold else Color(0xFFE5E5E5)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The index is shown one-based, so the first step reads 1.
                        Text(
                            text = (index + 1).toString(),
                            color = if (isActive) wTextDark else wTextHint,
                            style = AppTypography.assistLabel,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(modifier = Modifier.height(AppSpacing.compact))
                    // Only the exact current step gets a gold title. maxLines 1 stops long titles
                    // from wrapping inside the narrow weighted columns.
                    Text(
                        text = title,
                        style = AppTypography.hint,
                        color = if (index == stepIndex) wGold else wTextDark,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                }
                // A bar is drawn only between two steps, never after the last one. It turns gold
                // only when the step on its right is also reached, which is why it uses a strict
                // less-than.
                if (index < postalReportStepTitles.lastIndex) {
                    Box(
                        modifier = Modifier
                            .padding(top = AppSpacing.small)
                            .width(10.dp)
                            .height(2.dp)
                            .background(if (index < stepIndex) wGold else Color(0xFFE5E5E5)),
                    )
                }
            }
        }
    }
}

/*
 * Lays out the store gold report card as one vertical column: a heading and a statement, then the
 * table built from the detail list, then summary rows for postage, total weight, inspector and
 * time, then two gray hint lines. The card takes every value as a parameter and keeps no state.
 */
// Detail card of the store gold report: inspection confirmation, its table and its summary rows.
@Composable
private fun ReportDetailCard(
    details: List<GoldBalanceDetail>,
    postage: String,
    totalWeight: Double,
    inspectorNickname: String,
    inspectionTime: String
) {
    // Clipping before the background makes the card color follow the rounded shape, and padding
    // comes last so that it insets the content inside that colored area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small)
    ) {
        Text("合后检测确认单", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(Modifier.height(AppSpacing.small))
        Text("根据双方认可的检测内容及要求进行认定，为客户合后检测认定结果如下：", color = wTextDark, style = AppTypography.body)
        Spacer(Modifier.height(AppSpacing.small))
        ReportTable(details)
        Spacer(Modifier.height(AppSpacing.small))
        // Postage is shown as passed, with only the unit appended. Each row passes its own
        // identifier string.
        ReportSummaryRow("快递费用", "${postage}元", true, "store_gold_report_postage")
        ReportSummaryRow("总计", "${fmt3(totalWeight)}g", true, "store_gold_report_total")
        // A blank or whitespace-only nickname, such as "  ", falls back to the fixed label, so
        // this row is never empty.
        ReportSummaryRow("检测人", inspectorNickname.ifBlank { "系统" }, false, "store_gold_report_inspector")
        ReportSummaryRow("检测时间", inspectionTime, false, "store_gold_report_time")
        // This line reuses inspectionTime, so it always matches the time row above.
        Text(
            text = "即:客户对${inspectionTime}合后检测重量和回收价无异议",
            modifier = Modifier.padding(top = AppSpacing.small),
            color = wTextGray,
            style = AppTypography.hint
        )
        Text(
            text = "折算公式：兑料重量 = 折足重量 = 来料熔后重量 * 折足成色",
            modifier = Modifier.padding(top = AppSpacing.small),
            color = wTextGray,
            style = AppTypography.hint
        )
    }
}

/*
 * Renders gold balance details as a bordered table card. ReportTable draws a gold header row of
 * four column titles, then one row per GoldBalanceDetail with thin dividers between rows, and each
 * row is built from four ReportTableCell calls. Every header title and every cell takes equal
 * weight, so the four columns line up between header and body. Cells carry test tags built from
 * the detail's type, so tests can find a given value.
 */
@Composable
private fun ReportTable(details: List<GoldBalanceDetail>) {
    // The clip comes before the border, so the gold header background is cut to the card's rounded
    // corners instead of painting past them.
    Column(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).border(AppBorders.standard, wTextDark, AppShapes.card),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 38.dp).background(wGold),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // These titles follow the order of the four cells built for each row below, so
            // reordering one list without the other mislabels the values.
            listOf("类型", "来样重", "实际重", "成色").forEach { title ->
                Text(
                    text = title,
                    modifier = Modifier.weight(1f).padding(vertical = AppSpacing.small),
                    style = AppTypography.sectionTitle,
                    color = wTextDark,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }

        details.forEachIndexed { index, detail ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Tags are keyed by type rather than by index, so two details with the same type
                // get identical tags.
                val cellTagPrefix = "store_gold_report_cell_${detail.type}_"
                ReportTableCell(metalTypeLabel(detail.type), bold = true, tag = "${cellTagPrefix}type")
                ReportTableCell("${fmt3(detail.userEstimatedWeight)}g", tag = "${cellTagPrefix}estimated")
                ReportTableCell("${fmt3(detail.discountedWeight)}g", tag = "${cellTagPrefix}discounted")
                // Purity is shown as its raw value with a percent sign appended, while the two
                // weights go through fmt3.
                ReportTableCell("${detail.purity}%", tag = "${cellTagPrefix}purity")
            }
            // Divider between rows, none after the last one
            if (index < details.lastIndex) {
                // With three details, only indices 0 and 1 pass the check, which gives two
                // dividers; an empty list has lastIndex -1, so it shows neither rows nor dividers.
                Box(modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(wTextDark))
            }
        }
    }
}

@Composable
private fun RowScope.ReportTableCell(text: String, bold: Boolean = false, tag: String) {
    Text(
        text = text,
        modifier = Modifier.testTag(tag).weight(1f).padding(vertical = AppSpacing.medium),
        style = if (bold) AppTypography.body else AppTypography.hint,
        color = wTextDark,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = AppTypography.proportionalLineHeight
    )
}

/*
 * Builds two private Compose pieces of the store gold report screen: a label and value row for
 * summary figures, and a card that shows report images as thumbnails. Neither keeps state. The row
 * only shows the strings it is given. The card passes the tapped image's list position up through
 * onPreview, so the caller decides how to preview it. Test tags on values and images let UI tests
 * find each element.
 */
/**
 * Because highlight defaults to false, only callers that pass true get the red price colour. The
 * tag has no default, so every value can be found by a test.
 */
@Composable
private fun ReportSummaryRow(label: String, value: String, highlight: Boolean = false, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = AppTypography.body, color = wTextDark)
        Text(value, style = AppTypography.body, color = if (highlight) wRedPrice else wTextDark, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(tag))
    }
}

@Composable
private fun ReportImagesCard(images: List<String>, onPreview: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small)
    ) {
        Text("检测图片", style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, color = wTextDark)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            // The index given to onPreview and used in the tag is the image's position in images,
            // so the third image reports 2 and is tagged store_gold_report_image_2.
            images.forEachIndexed { index, image ->
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .testTag("store_gold_report_image_$index")
                        .size(80.dp)
                        .clip(AppShapes.image)
                        .noRippleClickable { onPreview(index) }
                )
            }
        }
    }
}

/*
 * Renders a card of report videos: a header row with a title and the total count, then a
 * horizontally scrolling strip of fixed-size tiles, each playing one URL through
 * NetworkVideoPlayer with a position badge on top. The list is only read, and its size drives both
 * the header count and every badge.
 */
/**
 * Takes the video URLs in display order; an empty list still draws the card and header with a
 * count of 0 but no tiles.
 */
@Composable
private fun ReportVideosCard(videos: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "检测视频",
                color = wTextDark,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
            )
            Text(
                text = "共 ${videos.size} 个",
                color = wTextHint,
                style = AppTypography.hint,
            )
        }
        // horizontalScroll lets a strip wider than the card be swiped sideways, since each tile
        // keeps its fixed 240 dp width rather than shrinking.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.small)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            // forEachIndexed supplies the zero-based position used by the badge; duplicate URLs
            // each get their own tile.
            videos.forEachIndexed { index, url ->
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(150.dp)
                        .clip(AppShapes.card)
                        .background(Color.Black),
                ) {
                    // The player fills the whole 240 by 150 dp tile, and the tile's black
                    // background shows wherever the player draws nothing.
                    NetworkVideoPlayer(
                        url = url,
                        modifier = Modifier.fillMaxSize(),
                        isPlaying = false,
                        showControls = true,
                        isLooping = false,
                        onPlaybackStateChanged = {},
                        onPlaybackError = {},
                        onPlaybackEnded = {},
                    )
                    // Declared after the player so the Box stacks it on top; TopEnd pins the badge
                    // to the upper right corner over a semi-transparent black backdrop.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(AppSpacing.compact)
                            .clip(AppShapes.card)
                            .background(Color(0x80000000))
                            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                    ) {
                        // Shows a one-based position, so the second of three videos has index 1
                        // and reads "2/3".
                        Text(
                            text = "${index + 1}/${videos.size}",
                            color = Color.White,
                            style = AppTypography.assistLabel,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders two stateless pieces of a gold-report flow: a confirm button pinned to the bottom of a
 * Box, and a modal popup that shows the postage due and one payment option. The caller supplies
 * loading, the postage text and every callback, and it decides when the popup appears and what
 * happens on confirm. The popup stacks a full-screen scrim Box over a bottom-aligned sheet Column.
 * Tapping the scrim or the "×" symbol calls onDismiss, and the gold "确认支付" bar calls onConfirm.
 */
/**
 * ReportFooter is a BoxScope extension so that it can use align(Alignment.BottomCenter). It can
 * only be called inside a Box, where it overlays the bottom edge of the other content.
 */
@Composable
private fun BoxScope.ReportFooter(
    loading: Boolean,
    onConfirm: () -> Unit,
) {
    // Modifier order matters here. Background comes before navigationBarsPadding and padding, so
    // the wCardBg fill reaches under the navigation bar while the button itself stays inset. The
    // test tag lets UI tests find the button, and loading is passed straight to AppSubmitButton.
    AppSubmitButton(
        text = "确认报告",
        onClick = onConfirm,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("store_gold_report_confirm")
            .align(Alignment.BottomCenter)
            .background(wCardBg)
            .navigationBarsPadding()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
        loading = loading,
    )
}

/**
 * postage is shown exactly as given after a "¥" prefix, so the caller must format it. For example,
 * "12.00" renders as ¥12.00.
 */
@Composable
private fun ReportPaymentPopup(postage: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // fillMaxSize makes the scrim cover the whole parent, and contentAlignment = BottomCenter
    // pushes the sheet to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000))
            .noRippleClickable(onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // clip comes before background so that the wCardBg fill takes the bottomSheet shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShapes.bottomSheet)
                .background(wCardBg)
                .navigationBarsPadding()
                // swallows taps so they don't reach the dismissing scrim
                .noRippleClickable {}
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("选择支付方式", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                // The close symbol calls the same onDismiss as the scrim, so both ways of closing
                // behave the same.
                Text("×", color = wTextHint, style = AppTypography.largeSymbol, modifier = Modifier.noRippleClickable(onDismiss))
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // Alignment.Bottom lines up the smaller label and the larger amount along their bottom
            // edges.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Bottom) {
                Text("需支付快递费", color = wTextGray, style = AppTypography.body)
                Spacer(modifier = Modifier.width(AppSpacing.tiny))
                Text("¥$postage", color = wRedPrice, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // This option row has no click handler, so the only payment method cannot be changed.
            // Its indicator is always drawn as selected.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .border(AppBorders.standard, wGold, AppShapes.card)
                    .background(Color(0x0DF8C008))
                    .padding(AppSpacing.medium),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Image(painter = painterResource(Res.drawable.zfb_icon), contentDescription = null, modifier = Modifier.size(32.dp))
                    Spacer(modifier = Modifier.width(AppSpacing.small))
                    Text("支付宝", color = wTextDark, fontWeight = FontWeight.Medium, style = AppTypography.body)
                }
                // The 22dp ring holds a 14dp dot, which leaves a 4dp gap on each side between the
                // dot and the ring edge.
                Box(
                    modifier = Modifier.size(22.dp).clip(AppShapes.circle).border(AppBorders.standard, wGold, AppShapes.circle),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(modifier = Modifier.size(14.dp).clip(AppShapes.circle).background(wGold))
                }
            }
            Spacer(modifier = Modifier.height(AppSpacing.large))
            // heightIn(min = 44.dp) keeps the confirm bar at least 44dp tall even if the text
            // style is small. Every tap goes straight to onConfirm, and nothing here disables the
            // bar during processing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.card)
                    .background(wGold)
                    .noRippleClickable(onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text("确认支付", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            }
        }
    }
}

/*
 * Shows a full-screen dimmed overlay with one image from a list of URLs, plus a position counter
 * when the list has more than one. Tapping the backdrop calls onDismiss, while taps on the image
 * itself are absorbed. The shown index is held in local state that starts at initialIndex.
 */
@Composable
private fun ReportImagePreviewOverlay(
    urls: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Keyed on urls and initialIndex, so passing a new list or start index resets the position
    // instead of keeping the old one.
    var currentIndex by remember(urls, initialIndex) { mutableStateOf(initialIndex) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .noRippleClickable(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // An out-of-range index falls back to the first URL, so initialIndex 5 with three URLs
        // shows urls[0]. urls must not be empty, because first() throws on an empty list.
        val displayUrl = if (currentIndex in urls.indices) urls[currentIndex] else urls.first()

        AsyncImage(
            model = displayUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large)
                // Swallows taps on the image so they do not dismiss the overlay.
                .noRippleClickable { },
            contentScale = ContentScale.Fit
        )

        // The counter shows a 1-based position, so index 0 of three images reads "1/3".
        if (urls.size > 1) {
            Text(
                text = "${currentIndex + 1}/${urls.size}",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp),
                color = Color.White,
                style = AppTypography.body
            )
        }

    }
}
