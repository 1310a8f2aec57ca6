/*
 * Turns request outcomes and free text into one of six status kinds, then draws a full-page or
 * embedded status screen for that kind. Results and texts are first reduced to a CommonStatusType,
 * either by toCommonStatusType or by keyword matching in inferCommonStatusType. CommonStatusPage
 * adds a 44dp top bar with an optional back button and hands the rest of the height to
 * CommonStatusContent. CommonStatusContent merges caller overrides with the type's default copy,
 * shows one line of text and an optional action button. The illustration is drawn through a
 * clipped window whose size and offsets come from a per-type layout table.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.common_state_empty
import userapp.shared.generated.resources.common_state_load_failed
import userapp.shared.generated.resources.common_state_network_error
import userapp.shared.generated.resources.common_state_not_found
import userapp.shared.generated.resources.common_state_server_error
import userapp.shared.generated.resources.common_state_session_expired
import userapp.shared.generated.resources.common_status_noto_sans_sc
import userapp.shared.generated.resources.figma_settings_back_vector

/**
 * Built-in copy for each type, used whenever the caller passes no override. EMPTY is the only type
 * with a null actionLabel, so an empty state shows no button unless the caller supplies its own
 * label.
 */
internal fun CommonStatusType.defaultCopy(): CommonStatusCopy = when (this) {
    CommonStatusType.NOT_FOUND -> CommonStatusCopy(
        title = "页面不存在",
        description = "抱歉，您访问的页面已失效或不存在",
        actionLabel = "返回首页",
    )
    CommonStatusType.NETWORK_ERROR -> CommonStatusCopy(
        title = "网络连接失败",
        description = "请检查您的网络设置后重试",
        actionLabel = "重新加载",
    )
    CommonStatusType.SERVER_ERROR -> CommonStatusCopy(
        title = "系统维护中",
        description = "系统正在升级维护，请稍后再试",
        actionLabel = "稍后再试",
    )
    CommonStatusType.LOAD_FAILED -> CommonStatusCopy(
        title = "加载失败",
        description = "数据加载失败，请重新尝试",
        actionLabel = "重新加载",
    )
    CommonStatusType.EMPTY -> CommonStatusCopy(
        title = "暂无消息",
        description = "您还没有收到任何通知或系统消息",
        actionLabel = null,
    )
    CommonStatusType.SESSION_EXPIRED -> CommonStatusCopy(
        title = "登录已过期",
        description = "请重新登录，以保护您的账户安全",
        actionLabel = "立即登录",
    )
}

/**
 * ApiResult 到公共状态页类型的默认映射。
 *
 * 映射原则：
 * - 401、410000-410002 → 登录过期
 * - 404 → 页面不存在
 * - 其他业务错误 / 无法识别的错误 → 加载失败
 * - 5xx、网络连接失败、超时 → 服务器错误 / 网络失败
 */
fun ApiResult<*>.toCommonStatusType(): CommonStatusType = when (this) {
    is ApiResult.Success -> CommonStatusType.EMPTY
    is ApiResult.Error -> when {
        // The order of these checks matters: 410000 to 410002 are also at least 500, so testing
        // the session codes first keeps 410001 at SESSION_EXPIRED instead of SERVER_ERROR. Other
        // codes at or above 500, such as 503, become SERVER_ERROR, while a code such as 400 falls
        // through to LOAD_FAILED.
        code in setOf(401, 410000, 410001, 410002) -> CommonStatusType.SESSION_EXPIRED
        code == 404 -> CommonStatusType.NOT_FOUND
        code >= 500 -> CommonStatusType.SERVER_ERROR
        else -> CommonStatusType.LOAD_FAILED
    }
    is ApiResult.NetworkError -> when (type) {
        // Both connection failures and timeouts share NETWORK_ERROR, so they get the same copy and
        // illustration.
        NetworkErrorType.NO_CONNECTION,
        NetworkErrorType.TIMEOUT,
        -> CommonStatusType.NETWORK_ERROR
        NetworkErrorType.SERVER_ERROR -> CommonStatusType.SERVER_ERROR
        // Unknown transport errors are treated like a generic load failure, the same as thrown
        // exceptions below.
        NetworkErrorType.UNKNOWN -> CommonStatusType.LOAD_FAILED
    }
    is ApiResult.Exception -> CommonStatusType.LOAD_FAILED
}

/**
 * 公共状态页完整布局（含顶部导航栏）。
 * 供全屏兜底页面使用，占据全屏。
 */
@Composable
fun CommonStatusPage(
    type: CommonStatusType,
    onBack: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    description: String? = null,
    actionLabel: String? = null,
) {
    // The outer column fills the screen and pads for the navigation bar, while the inner header
    // column pads for the status bar, so the top bar sits below the system status area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surface)
                .statusBarsPadding(),
        ) {
            // The 44dp bar is drawn even without a back handler, so the content area starts at the
            // same height whether or not the button is shown.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (onBack != null) {
                    Box(
                        modifier = Modifier
                            .padding(start = AppSpacing.compact)
                            .size(44.dp)
                            .statusNoRippleClickable(onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.figma_settings_back_vector),
                            contentDescription = "返回",
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            }
        }
        // weight(1f) gives the content all the height left below the top bar, so its centred
        // arrangement centres within that space rather than the whole screen.
        CommonStatusContent(
            type = type,
            onAction = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            title = title,
            description = description,
            actionLabel = actionLabel,
        )
    }
}

/**
 * 公共状态内容（无顶部导航栏）。
 */
@Composable
fun CommonStatusContent(
    type: CommonStatusType,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    description: String? = null,
    actionLabel: String? = null,
    /** 是否显示下方文案。 */
    showDescription: Boolean = true,
) {
    // The font family is built from a bundled resource through the Compose resources Font
    // composable, so it can only be created inside composition.
    val noto = FontFamily(Font(Res.font.common_status_noto_sans_sc))
    val copy = type.defaultCopy()
    val safeTitle = title.toSafeUserMessage(fallback = copy.title)
    // A description that is non-null but blank yields an empty string rather than the fallback,
    // and so does showDescription = false. For example, passing description = "" makes displayText
    // below fall back to the title.
    val safeDescription = if (showDescription && (description == null || description.isNotBlank())) {
        description.toSafeUserMessage(fallback = copy.description)
    } else {
        ""
    }
    // A caller label replaces the default label, and the default is used only when the caller
    // passes null. For EMPTY with no caller label, both are null, so safeAction stays null and no
    // button is drawn.
    val safeActionLabel = actionLabel ?: copy.actionLabel
    val safeAction = safeActionLabel?.toSafeUserMessage(fallback = copy.actionLabel ?: "")

    // 文案为空时显示标题，否则显示描述
    val displayText = if (safeDescription.isNotBlank()) safeDescription else safeTitle

    // 水平内边距：文案不接近屏幕左右边界
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.spacious),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The illustration uses its own fixed size and does not depend on the text or the button.
        CommonStatusIllustration(type)

        Spacer(Modifier.height(AppSpacing.large))

        Text(
            text = displayText,
            fontFamily = noto,
            style = AppTypography.body,
            color = AppColors.textHint,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // The button needs both a label and a handler. A label without onAction, or onAction with
        // no label, shows only the illustration and text.
        if (safeAction != null && onAction != null) {
            Spacer(Modifier.height(AppSpacing.large))
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .heightIn(min = 44.dp)
                    .testTag("common_status_action")
                    .shadow(
                        elevation = AppElevation.medium,
                        shape = AppShapes.pill,
                        ambientColor = Color(0x30FFD032),
                        spotColor = Color(0x30FFD032),
                    )
                    .clip(AppShapes.pill)
                    .background(AppColors.actionGold)
                    .statusNoRippleClickable(onAction),
                contentAlignment = Alignment.Center,
            ) {
                // The label uses the bundled font, bold, on the gold pill background.
                Text(
                    text = safeAction,
                    fontFamily = noto,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.button,
                    color = AppColors.textPrimary,
                )
            }
        }
    }
}

/**
 * Eight numbers per type feed the illustration's viewport size, source image size and offsets.
 * CommonStatusIllustration reads them through the layout's named fields and treats each as a dp
 * value.
 */
internal fun CommonStatusType.illustrationLayout(): StatusIllustrationLayout = when (this) {
    CommonStatusType.NOT_FOUND -> StatusIllustrationLayout(154, 281, 712, 1304, 102, 83, 597, 1191)
    CommonStatusType.NETWORK_ERROR -> StatusIllustrationLayout(192, 281, 880, 1280, 30, 73, 802, 1184)
    CommonStatusType.SERVER_ERROR -> StatusIllustrationLayout(203, 282, 922, 1280, 93, 73, 830, 1184)
    CommonStatusType.LOAD_FAILED -> StatusIllustrationLayout(260, 260, 816, 816, 178, 18, 653, 795)
    CommonStatusType.EMPTY -> StatusIllustrationLayout(253, 453, 1536, 2752, 206, 644, 1258, 1897)
    CommonStatusType.SESSION_EXPIRED -> StatusIllustrationLayout(98, 187, 696, 1328, 73, 93, 652, 1204)
}

/**
 * Kept private, so callers choose an illustration only through a type. The Image below and this
 * mapping must cover the same six types as the layout table.
 */
private fun CommonStatusType.illustration(): DrawableResource = when (this) {
    CommonStatusType.NOT_FOUND -> Res.drawable.common_state_not_found
    CommonStatusType.NETWORK_ERROR -> Res.drawable.common_state_network_error
    CommonStatusType.SERVER_ERROR -> Res.drawable.common_state_server_error
    CommonStatusType.LOAD_FAILED -> Res.drawable.common_state_load_failed
    CommonStatusType.EMPTY -> Res.drawable.common_state_empty
    CommonStatusType.SESSION_EXPIRED -> Res.drawable.common_state_session_expired
}

@Composable
fun CommonStatusIllustration(type: CommonStatusType) {
    // Each layout value is multiplied by the scale and converted to dp. For EMPTY, a value of 1000
    // becomes 800.dp, while every other type keeps 1000.dp.
    val layout = type.illustrationLayout()
    // EMPTY 类型插画按 0.8 倍缩放
    val emptyScale = if (type == CommonStatusType.EMPTY) 0.8f else 1f
    val viewportWidth = (layout.viewportWidth * emptyScale).dp
    val viewportHeight = (layout.viewportHeight * emptyScale).dp
    val sourceWidth = (layout.sourceWidth * emptyScale).dp
    val sourceHeight = (layout.sourceHeight * emptyScale).dp
    val offsetX = (layout.offsetX * emptyScale).dp
    val offsetY = (layout.offsetY * emptyScale).dp
    // The box is the visible window, and clip cuts away any part of the larger image that falls
    // outside it.
    Box(
        modifier = Modifier
            .width(viewportWidth)
            .height(viewportHeight)
            .testTag("common_status_illustration")
            .clip(AppShapes.tag),
        contentAlignment = Alignment.TopStart,
    ) {
        // wrapContentSize with unbounded = true lets requiredSize exceed the window's constraints,
        // and offset then moves the image so that the wanted region lines up with the window.
        // FillBounds stretches the drawable to exactly the source size.
        Image(
            painter = painterResource(type.illustration()),
            contentDescription = type.defaultCopy().title,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(sourceWidth, sourceHeight)
                .offset(x = offsetX, y = offsetY),
            contentScale = ContentScale.FillBounds,
        )
    }
}

/**
 * Picks a type from human-readable text when no structured result is at hand.
 */
fun inferCommonStatusType(title: String, message: String): CommonStatusType {
    // Title and message are joined with a space, so one keyword check covers both strings.
    val text = "$title $message"
    // The branches are tried in order and the first match wins. For example, text containing both
    // "服务器" and "超时" becomes SERVER_ERROR, not NETWORK_ERROR, and text matching nothing becomes
    // LOAD_FAILED.
    return when {
        // Both a login keyword and an expiry or invalid keyword must appear, so "登录" alone does
        // not mean an expired session.
        text.contains("登录") && (text.contains("过期") || text.contains("失效")) -> CommonStatusType.SESSION_EXPIRED
        text.contains("404") || text.contains("不存在") || text.contains("已下架") -> CommonStatusType.NOT_FOUND
        text.contains("维护") || text.contains("服务器") || text.contains("服务端") -> CommonStatusType.SERVER_ERROR
        text.contains("网络") || text.contains("连接") || text.contains("超时") -> CommonStatusType.NETWORK_ERROR
        else -> CommonStatusType.LOAD_FAILED
    }
}

// 无水波纹的点击修饰符
@Composable
private fun Modifier.statusNoRippleClickable(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions of the caller. With
    // indication = null, taps still fire onClick but draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
