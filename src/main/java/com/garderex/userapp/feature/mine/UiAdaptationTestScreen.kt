/*
 * Builds a design-adaptation test page and the pieces it uses to check layouts at different widths
 * and font scales. UiAdaptationTestScreen wraps the app's page scaffold, and AdaptationPreview
 * simulates a full page: a fixed header, a weighted scrolling middle and the home bottom bar. The
 * middle holds cards built from TestCard and ProductTestCard. ProductTestCard's text goes through
 * OverflowText, which reads the text layout result and adds a marker when text is clipped.
 * AdaptationPreview keeps no state, so the caller owns the input text and whether AdaptationDialog
 * is open, and feeds them back through callbacks.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.AppAlertDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.main.HomeBottomBar

import kotlin.math.roundToInt

/**
 * Eight width values in ascending order, from 320 up to 840.
 */
private val PreviewWidths = listOf(320, 360, 390, 393, 411, 412, 600, 840)

/**
 * Three font scales, rising from 1.0 in steps of 0.15.
 */
private val PreviewFontScales = listOf(1f, 1.15f, 1.3f)

/**
 * Shared by the preview's outer border and OverflowText's overflow marker, so both warnings have
 * the same colour.
 */
private val PreviewBoundary = Color(0xFFD4380D)

/**
 * Background fill behind the preview, visible in the gaps that spacedBy leaves between cards.
 */
private val PreviewMuted = Color(0xFFF5F5F5)

@Composable
fun UiAdaptationTestScreen(
    onBack: () -> Unit
) {
    // The title is passed by name and "ui_adaptation_test" goes in the second position. Both
    // status bar colours are the surface colour. The content is the preview, whose input and
    // dialog open state the screen holds.
    AppPageScaffold(
        title = "UI 适配测试",
        "ui_adaptation_test",
        onBack = onBack,
        containerColor = AppColors.background,
        topBarLayout = AppTopBarDefaults.standard44(),
        systemBars = AppPageSystemBars(
            statusBarColor = AppColors.surface,
            navigationBarColor = AppColors.surface
        )
    ) {
        val input = remember { mutableStateOf("") }
        val dialogOpen = remember { mutableStateOf(false) }
        AdaptationPreview(input.value, { input.value = it }, { dialogOpen.value = true })
        if (dialogOpen.value) AdaptationDialog { dialogOpen.value = false }
    }
}

/**
 * The text field is controlled: it shows only the input passed in, so onInputChange must write the
 * new value back to the caller's state or typing has no visible effect.
 */
@Composable
private fun AdaptationPreview(
    input: String,
    onInputChange: (String) -> Unit,
    onOpenDialog: () -> Unit
) {
    // fillMaxSize makes the border outline the whole area the parent grants. The test tag lets UI
    // tests find this root node.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .border(
                width = AppBorders.strong,
                color = PreviewBoundary
            )
            .background(PreviewMuted)
            .testTag("ui_adaptation_preview")
    ) {
        // The header has a fixed 44dp height and no weight, so it is measured before the weighted
        // middle column takes the remaining height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(AppColors.surface),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "标准标题栏",
                style = AppTypography.pageTitle,
                color = AppColors.textPrimary
            )
        }

        // Column measures children without a weight first, so the header and bottom bar keep their
        // full heights. This weight(1f) column gets what is left, and verticalScroll scrolls any
        // extra content instead of pushing the bottom bar off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap)
        ) {
            // The handlers do nothing. The row sits outside the padded column below, so it spans
            // the full preview width.
            WalletToolsRow(
                onRechargeClick = {},
                onWithdrawClick = {},
                onServiceClick = {}
            )

            Column(
                modifier = Modifier.padding(AppSpacing.pageHorizontal),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap)
            ) {
                TestCard {
                    Text(
                        text = "长文案与异常数据",
                        style = AppTypography.sectionTitle,
                        color = AppColors.textPrimary
                    )
                    Text(
                        text = "空数据时使用占位与“--”，异常数字不应导致界面崩溃。",
                        style = AppTypography.hint,
                        color = AppColors.textSecondary
                    )
                }

                // Each card has weight 1f, so the two cards split the width left after one cardGap
                // equally. Top alignment keeps them lined up when one grows taller because its
                // overflow marker appears.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
                    verticalAlignment = Alignment.Top
                ) {
                    ProductTestCard(
                        title = "黄金商品",
                        price = "¥ 19,438.78",
                        modifier = Modifier.weight(1f)
                    )
                    // This title is longer than its neighbour, so at narrow widths it is the one
                    // that ellipsizes and shows the overflow marker.
                    ProductTestCard(
                        title = "铂金商品长标题",
                        price = "¥ 13,934.00",
                        modifier = Modifier.weight(1f)
                    )
                }

                TestCard {
                    Text(
                        text = "输入框与键盘",
                        style = AppTypography.sectionTitle,
                        color = AppColors.textPrimary
                    )
                    // singleLine keeps the field to one line, and heightIn sets a floor while
                    // still letting larger font scales make it taller.
                    OutlinedTextField(
                        value = input,
                        onValueChange = onInputChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = AppSizes.inputMinHeight),
                        singleLine = true,
                        shape = AppShapes.input,
                        textStyle = AppTypography.body,
                        placeholder = {
                            Text(
                                text = "点击测试软键盘弹出与收起",
                                style = AppTypography.hint
                            )
                        }
                    )
                    // The 48dp minimum height holds at small font scales, and the button still
                    // grows with larger text.
                    Button(
                        onClick = onOpenDialog,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = AppShapes.pill,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.themePrimary
                        )
                    ) {
                        Text(text = "打开弹窗")
                    }
                }
            }
        }

        // Tab index 4 is fixed and the handlers do nothing, so the bar is static.
        HomeBottomBar(
            selectedIndex = 4,
            onSelect = {},
            onPublish = {}
        )
    }
}

/**
 * The caller's modifier comes first, so a Row weight sizes the card before clip, background and
 * padding are applied. Padding comes after the background, so the surface colour fills the padded
 * area.
 */
@Composable
private fun ProductTestCard(
    title: String,
    price: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
    ) {
        // A fixed 72dp placeholder block, so card height changes come only from the text rows
        // below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .clip(AppShapes.image)
                .background(Color(0xFFEAEAEA))
        )
        OverflowText(
            text = title,
            maxLines = 1,
            style = AppTypography.body
        )
        OverflowText(
            text = price,
            maxLines = 1,
            style = AppTypography.inlineAmount
        )
    }
}

/**
 * Like TestCard, but with the larger card shape and a title drawn above the caller's content.
 */
@Composable
private fun TestSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        Text(
            text = title,
            style = AppTypography.sectionTitle,
            color = AppColors.textPrimary
        )
        content()
    }
}

/**
 * A full-width rounded surface card that spaces the caller's children by AppSpacing.small.
 */
@Composable
private fun TestCard(
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        content()
    }
}

@Composable
private fun ChoiceRow(content: @Composable RowScope.() -> Unit) {
    // horizontalScroll gives children unbounded width, so a wide set of choices scrolls sideways
    // instead of being squeezed. Children therefore cannot use weight to share the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}

@Composable
private fun MetricRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge. The Spacer keeps at least AppSpacing.medium
    // between label and value when together they nearly fill the row. Top alignment keeps their
    // first lines level if either wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = AppTypography.hint,
            color = AppColors.textSecondary
        )
        Spacer(Modifier.width(AppSpacing.medium))
        Text(
            text = value,
            style = AppTypography.hint,
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Text is first laid out with the flag false. onTextLayout then sets it from hasVisualOverflow,
 * and a true value causes a recomposition that adds the marker. The remember keys reset the flag
 * whenever text or maxLines change.
 */
@Composable
private fun OverflowText(
    text: String,
    maxLines: Int,
    style: androidx.compose.ui.text.TextStyle
) {
    // Tracks whether the laid-out text got clipped so a marker can be shown below it.
    val overflowed = remember(text, maxLines) { mutableStateOf(false) }
    Column {
        // Ellipsis truncates the visible text. The callback runs after every layout, so a resize
        // or a font-scale change updates the flag.
        Text(
            text = text,
            style = style,
            color = AppColors.textPrimary,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { layoutResult: TextLayoutResult ->
                overflowed.value = layoutResult.hasVisualOverflow
            }
        )
        // The marker is a separate Text below the clipped one, so it adds height to the column
        // instead of covering the content.
        if (overflowed.value) {
            Text(
                text = "文本溢出",
                style = AppTypography.assistLabel,
                color = PreviewBoundary
            )
        }
    }
}

/**
 * Confirm, cancel and outside dismissal all call onDismiss, so every way out of the dialog does
 * the same thing. The caller must clear its own open flag there.
 */
@Composable
private fun AdaptationDialog(onDismiss: () -> Unit) {
    AppAlertDialog(
        title = { Text(text = "弹窗宽度与键盘") },
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "确定", style = AppTypography.dialogAction)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "取消", style = AppTypography.dialogAction)
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
            ) {
                Text(
                    text = "弹窗内容按 90% 宽度最大 360 计算。",
                    style = AppTypography.dialogBody,
                    color = AppColors.textSecondary
                )
                Text(
                    text = "超长文案不会撑破弹窗，长内容中间滚动。",
                    style = AppTypography.dialogBody,
                    color = AppColors.textSecondary
                )
            }
        },
        shape = AppShapes.dialog
    )
}

/**
 * Scales by 100, rounds to the nearest Int and divides back. For example, 1.15f times 100 rounds
 * to 115 and prints "1.15", which absorbs float error. 1.3f prints "1.3", because toString drops
 * trailing zeros. roundToInt throws on NaN and clamps values beyond the Int range.
 */
private fun Float.format2(): String {
    val scaled = (this * 100f).roundToInt() / 100f
    return scaled.toString()
}
