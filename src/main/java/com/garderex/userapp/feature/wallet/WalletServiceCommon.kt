/*
 * Supplies the wallet screens with shared colours, a bottom agreement sheet, a tip wrapper and
 * plain number formatters. The agreement sheet stacks a dimmed full-screen box, which dismisses on
 * tap, over a bottom-aligned column. That column's own empty click handler takes taps inside the
 * sheet so they never reach the backdrop. The content area shows exactly one of three states:
 * loading, error with an optional retry, or HTML. The confirm button only gets a click handler
 * while enabled. The formatters at the end are pure functions, callable outside composition.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

/**
 * 钱包相关屏幕共享的常量颜色、协议弹层与格式化工具。
 */

// ---------------------------------------------------------------------------
// 颜色常量
// ---------------------------------------------------------------------------
val WPageBg = AppColors.background           // 页面背景
val WCardBg = AppColors.surface              // 卡片白底
val WInputBg = Color(0xFFFAFAFA)            // 输入框灰底
val WGold = AppColors.actionGold             // 主按钮金色
val WNavGradStart = Color(0xFFFFEEB4)
val WNavGradEnd = Color(0xFFFFE078)
val WTextDark = AppColors.textPrimary
val WTextGray = AppColors.textSecondary
val WTextHint = AppColors.textHint
val WRedPrice = Color(0xFFFD5F3C)            // 金额红
val WRedTip = Color(0xFFFF0000)             // 提示文字红

/** 去除 Compose 默认水波纹效果的点击 Modifier */
@Composable
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source across recompositions instead of creating a new one
    // each time. Passing indication = null means no ripple is drawn for presses on it.
    val interaction = remember { MutableInteractionSource() }
    return this.clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/**
 * 协议确认底弹层。
 * 遮罩点击可关闭，内部点击通过 noRippleClickable {} 阻止向下冒泡。
 */
@Composable
fun AgreementSheet(
    title: String,
    content: String = "",
    loading: Boolean = content.isBlank(),
    error: String? = null,
    onRetry: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    sheetHeight: Dp? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // 半透明黑色遮罩 (0x80000000)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80000000))
            .noRippleClickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // 底弹体，指定 sheetHeight 时固定高度
        val sheetBody = Modifier
            .fillMaxWidth()
            .then(if (sheetHeight != null) Modifier.height(sheetHeight) else Modifier)
            .clip(AppShapes.bottomSheet)
            .background(Color(0xFFF8F8F8))
        // The empty noRippleClickable consumes every tap inside the sheet, so only taps on the
        // dimmed area outside it call onDismiss. Padding comes after the click modifier, so the
        // padded margin also swallows taps.
        Column(
            modifier = sheetBody
                .noRippleClickable { }
                .padding(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = WTextDark, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(AppSpacing.medium))
            // 协议内容可滚动区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (sheetHeight != null) Modifier.weight(1f) else Modifier.height(280.dp))
                    .clip(AppShapes.tag)
                    .background(AppColors.surface)
                    .padding(AppSpacing.small),
                contentAlignment = Alignment.TopStart
            ) {
                // The enclosing box gets its height one of two ways. With sheetHeight set, it
                // takes the space left over in the fixed-height sheet (weight 1f). Otherwise it is
                // a fixed 280dp. This column scrolls inside it when the text is taller.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                ) {
                    // Branch order sets priority: loading wins over error, and error wins over
                    // content. Because loading defaults to content.isBlank(), a call with blank
                    // content and an error still shows the loading text unless loading is passed
                    // as false.
                    when {
                        loading -> Text(
                            "协议内容加载中...",
                            color = WTextGray,
                            lineHeight = AppTypography.hint.lineHeight,
                            style = AppTypography.hint
                        )
                        error != null -> {
                            Text(
                                error,
                                color = WTextGray,
                                lineHeight = AppTypography.hint.lineHeight,
                                style = AppTypography.hint
                            )
                            // The retry link appears only when a callback is supplied; otherwise
                            // the error text stands alone.
                            if (onRetry != null) {
                                Spacer(Modifier.height(AppSpacing.small))
                                Text(
                                    text = "重新加载",
                                    color = WGold,
                                    style = AppTypography.body,
                                    modifier = Modifier.noRippleClickable(onRetry)
                                )
                            }
                        }
                        else -> HtmlContent(html = content, color = WTextGray)
                    }
                }
            }
            // When confirmEnabled is false, the button has no handler of its own. A tap on it
            // falls through to the sheet's empty handler, so it neither confirms nor dismisses.
            Spacer(Modifier.height(AppSpacing.large))
            // 确认按钮（禁用时金色变浅且不可点击）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(AppShapes.pill)
                    .background(if (confirmEnabled) WGold else WGold.copy(alpha = 0.45f))
                    .then(if (confirmEnabled) Modifier.noRippleClickable(onClick = onConfirm) else Modifier)
                ,
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "我已详细知悉",
                    color = WTextDark,
                    style = AppTypography.button,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** 钱包页提示条，交由 AppTip 展示 */
@Composable
fun WalletToast(message: String, modifier: Modifier = Modifier) {
    // Delegates unchanged to AppTip, keeping wallet screens on the shared tip style.
    AppTip(message, modifier)
}

// ---------------------------------------------------------------------------
// 纯函数工具（无 Composable 依赖，可在任何地方调用）
// ---------------------------------------------------------------------------

/**
 * 金额格式化为两位小数。
 *
 * 乘 100 四舍五入后按 100 整除取整数部分，余数补零至两位。
 */
fun fmt2(v: Double): String {
    // Adding 0.5 before toLong rounds half up for non-negative amounts. Example: 3.14159 gives
    // 314.659, which becomes 314, so the result is "3.14". For 0.05, n is 5, and padStart turns
    // the remainder into "05", giving "0.05".
    val n = (v * 100 + 0.5).toLong()        // 四舍五入
    val intPart = n / 100
    val decPart = (n % 100).toString().padStart(2, '0')
    return "$intPart.$decPart"
}

/**
 * 金额格式化为三位小数，避免小金额被截成 0。
 */
fun fmt3(v: Double): String {
    // Same scheme with a factor of 1000. Example: 0.0042 gives 4.7, which becomes 4, so the result
    // is "0.004", where fmt2 would show "0.00". An amount below 0.0005 still becomes "0.000".
    val n = (v * 1000 + 0.5).toLong()
    val intPart = n / 1000
    val decPart = (n % 1000).toString().padStart(3, '0')
    return "$intPart.$decPart"
}

/**
 * 重量去尾零：整数不保留小数点，1.50 → 1.5。
 *
 * WARN: 不要用通用 fmt2 代替，否则 "2" 会显示为 "2.00"。
 */
fun fmtWeightTrim(w: Double): String {
    // A whole value is detected by truncating to Long and comparing back. Example: 2.0 matches and
    // prints "2", while 1.5 does not match and goes to the string path.
    val asInt = w.toLong()
    return if (w == asInt.toDouble()) {
        asInt.toString()
    } else {
        // Trailing zeros are stripped first, then any dangling dot, so a value ending in zeros
        // keeps only its significant digits. Example: "1.50" becomes "1.5".
        w.toString().trimEnd('0').trimEnd('.')
    }
}
