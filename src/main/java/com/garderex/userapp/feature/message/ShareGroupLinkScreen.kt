/*
 * Builds a time-limited invite link for a group chat and renders a page that shows it as a QR
 * code, with copy, share and save actions. ShareGroupLinkScreen loads the group from the
 * repository, creates the link once per chat code, generates the QR PNG in a coroutine, and keeps
 * one transient tip message that every action writes to. It checks the loading state first, then a
 * missing group, then the ready state. Only the ready state shows ShareGroupLinkContent, which
 * lays out the QR card and the action card as two list items. The action callbacks live in the
 * screen, so the content composables only draw and forward taps.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.platform.formatChineseLocalDate
import com.garderex.userapp.core.platform.generateQrCodePng
import com.garderex.userapp.core.platform.WeChatShareScene
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_back_arrow
import userapp.shared.generated.resources.figma_copy_link
import userapp.shared.generated.resources.figma_group_users_vector
import userapp.shared.generated.resources.figma_save_qr
import userapp.shared.generated.resources.figma_wechat_share

/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The QR card text also says 7
 * days, so the two must change together.
 */
internal const val GROUP_INVITE_VALIDITY_MS = 7L * 24 * 60 * 60 * 1000

/**
 * The expiry is absolute: it is nowMs plus the validity window. For example, nowMs = 1,000,000
 * gives expiresAtMs = 604,801,000, and that timestamp is built into the deep link as well as
 * returned.
 */
fun createGroupInviteLink(chatCode: String, nowMs: Long): GroupInviteLink {
    val expiresAtMs = nowMs + GROUP_INVITE_VALIDITY_MS
    return GroupInviteLink(
        url = AppRoutes.groupInviteDeepLink(chatCode, expiresAtMs),
        expiresAtMs = expiresAtMs
    )
}

/**
 * Builds the share payload from the loaded group. A blank introduction is replaced by a generic
 * invite sentence, the URL appears both as its own field and at the end of the message text, and a
 * null avatar is passed on as an empty string rather than null.
 */
internal fun groupInviteShareContent(group: GroupChat, inviteUrl: String): AppShareContent {
    val description = group.introduction.ifBlank { "加入群聊，一起交流" }
    return AppShareContent(
        title = "邀请加入${group.name}",
        description = description,
        url = inviteUrl,
        text = "邀请你加入群聊「${group.name}」\n$inviteUrl",
        thumbnailUrl = group.avatarUrl.orEmpty()
    )
}

@Composable
fun ShareGroupLinkScreen(
    chatCode: String,
    repository: GroupChatRepository,
    onBack: () -> Unit
) {
    // These three states are keyed on chatCode, so switching to another chat resets them to
    // loading before its detail request runs.
    var group by remember(chatCode) { mutableStateOf<GroupChat?>(null) }
    var loading by remember(chatCode) { mutableStateOf(true) }
    var loadError by remember(chatCode) { mutableStateOf<String?>(null) }
    // Created once per chatCode and reused across recompositions, so the expiry, the URL and the
    // QR code stay fixed while the page is open. Only a new chatCode produces a fresh link.
    val invite = remember(chatCode) { createGroupInviteLink(chatCode, currentTimeMillis()) }
    // Keyed on the invite URL, so a new link clears the old image and the finished flag before its
    // own QR code is generated.
    var qrPng by remember(invite.url) { mutableStateOf<ByteArray?>(null) }
    var qrGenerationFinished by remember(invite.url) { mutableStateOf(false) }
    // The single tip text shown over the page. Copy, share, save and the save callback all write
    // to it, and null means nothing is shown.
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    val clipboard = LocalClipboardManager.current
    // Remembered so the same saver instance is used for every save tap while this screen stays in
    // composition.
    val photoLibrarySaver = remember { PhotoLibrarySaver() }
    val scope = rememberCoroutineScope()

    // Runs the detail request once per chatCode. A success fills group, an error keeps the server
    // message, and any other result gets a fixed failure text. loading is cleared only after the
    // result is handled.
    LaunchedEffect(chatCode) {
        when (val result = repository.detail(chatCode)) {
            is ApiResult.Success -> group = result.data
            is ApiResult.Error -> loadError = result.message
            else -> loadError = "群聊信息加载失败"
        }
        loading = false
    }
    // A null return from the generator counts as failure. qrGenerationFinished tells that case
    // apart from the QR still being generated, because both leave qrPng null.
    LaunchedEffect(invite.url) {
        qrPng = generateQrCodePng(invite.url, 512)
        qrGenerationFinished = true
    }
    // Hide the tip shortly after it is shown.
    LaunchedEffect(toast) { toast?.let { delay(1800); toast = null } }

    // The content runs in a BoxScope, which lets the tip at the end be centred over whichever
    // state is showing.
    ShareGroupLinkPageScaffold(onBack = onBack) {
        when {
            // This check comes first, so the missing-group branch below is reached only after the
            // request has returned.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(28.dp), color = ShareGroupGold, strokeWidth = AppBorders.progress) }
            // Covers both a failed request and a successful one that left group null. Without an
            // error message, the not-found text is used to pick the status type.
            group == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CommonStatusContent(type = inferCommonStatusType("", loadError ?: "群聊不存在"), modifier = Modifier.fillMaxSize(), description = loadError) }
            else -> {
                // Safe here because the branch above already handled null. A local copy is needed
                // because a delegated var cannot be smart-cast.
                val currentGroup = requireNotNull(group)
                // The expiry date is formatted here from the same timestamp that is built into the
                // URL, so the date on the card matches the link.
                ShareGroupLinkContent(
                    group = currentGroup,
                    invite = invite,
                    expiryDate = formatChineseLocalDate(invite.expiresAtMs),
                    qrPng = qrPng,
                    qrGenerationFailed = qrGenerationFinished && qrPng == null,
                    onCopy = {
                        clipboard.setText(AnnotatedString(invite.url))
                        toast = "链接已复制"
                    },
                    onShareWeChat = {
                        val latestGroup = requireNotNull(group)
                        val share = groupInviteShareContent(latestGroup, invite.url)
                            .toWeChatWebpageShare(WeChatShareScene.SESSION)
                        if (share == null) {
                            // This tip appears when the payload cannot be converted for a
                            // chat-session share, so no share coroutine is started.
                            toast = "群链接暂不可用"
                        } else {
                            // The share runs in the screen's coroutine scope, and any message it
                            // reports is shown as the tip.
                            scope.launch { shareWebpageTask(share, toastState) }
                        }
                    },
                    onSaveQrCode = {
                        val image = qrPng
                        if (image == null) {
                            // A tap before the QR code exists, or after generation failed, only
                            // shows this tip. Nothing is saved.
                            toast = "二维码生成失败，请稍后重试"
                        } else {
                            scope.launch {
                                // The file name combines the chat code and the expiry timestamp.
                                // Whatever message the saver reports is shown as the tip.
                                saveInviteImageTask(photoLibrarySaver, image, chatCode, invite, toastState)
                            }
                        }
                    }
                )
            }
        }

        // Drawn last inside the Box, so it appears above the list or the status content.
        toast?.let { AppTip(it, modifier = Modifier.align(Alignment.Center)) }
    }
}

/**
 * Wraps the page in the shared scaffold with a white top bar and a grey body. Content is limited
 * to the 390 dp design width, and all window insets are zeroed.
 */
@Composable
private fun ShareGroupLinkPageScaffold(
    onBack: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    AppPageScaffold(
        title = "分享群聊链接",
        pagePath = "share_group_link",
        onBack = onBack,
        maxContentWidth = ShareGroupDesignWidth.dp,
        modifier = Modifier
            .fillMaxSize()
            .testTag("share_group_link_screen"),
        colors = AppTopBarDefaults.colors(
            containerColor = Color.White,
            titleColor = ShareGroupText,
            navigationIconColor = Color(0xFF1D1D1F)
        ),
        containerColor = ShareGroupPage,
        topBarLayout = AppTopBarDefaults.standard44(
            titleFontSize = AppTypography.pageTitle.fontSize,
            titleLineHeight = AppTypography.pageTitle.lineHeight,
            titleFontWeight = FontWeight.Medium
        ),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        systemBars = AppPageSystemBars(
            statusBarColor = Color.White,
            navigationBarColor = ShareGroupPage,
        )
    ) {
        // Fills the body with the page colour and gives the caller a BoxScope, which the screen
        // uses to centre its tip.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShareGroupPage),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/**
 * Pure layout: it holds no state. The screen passes every value and callback, so this composable
 * can be shown with fixed data.
 */
@Composable
internal fun ShareGroupLinkContent(
    group: GroupChat,
    invite: GroupInviteLink,
    expiryDate: String,
    qrPng: ByteArray?,
    qrGenerationFailed: Boolean = false,
    onCopy: () -> Unit,
    onShareWeChat: () -> Unit,
    onSaveQrCode: () -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = AppSpacing.large,
            top = AppSpacing.large,
            end = AppSpacing.large,
            bottom = AppSpacing.spacious
        ),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large)
    ) {
        // The QR card and the action card are separate list items, so the page scrolls when both
        // do not fit on screen.
        item {
            GroupQrCard(
                group = group,
                expiryDate = expiryDate,
                qrPng = qrPng,
                qrGenerationFailed = qrGenerationFailed
            )
        }
        item {
            GroupLinkActionsCard(
                inviteUrl = invite.url,
                onCopy = onCopy,
                onShareWeChat = onShareWeChat,
                onSaveQrCode = onSaveQrCode
            )
        }
    }
}

/**
 * Design width in dp, used as the scaffold's maximum content width.
 */
private const val ShareGroupDesignWidth = 390

/**
 * Page-local palette. Some entries reuse the shared theme colours, and others are fixed values
 * used only on this page.
 */
private val ShareGroupPage = Color(0xFFF5F5F5)
internal val ShareGroupText = AppColors.textPrimary
internal val ShareGroupSecondary = Color(0xFF666666)
private val ShareGroupHint = AppColors.textHint
private val ShareGroupDivider = AppColors.divider
private val ShareGroupGold = AppColors.actionGold
private val ShareGroupField = Color(0xFFF9F9F9)
private val ShareGroupTag = Color(0xFFE6F4EA)
private val ShareGroupTagText = Color(0xFF137333)

@Composable
private fun GroupQrCard(
    group: GroupChat,
    expiryDate: String,
    qrPng: ByteArray?,
    qrGenerationFailed: Boolean
) {
    // Fixed width and height. shadow comes before clip, so the shadow is drawn outside the rounded
    // shape, and padding comes after background, so the white fill covers the padding.
    Column(
        modifier = Modifier
            .width(ShareGroupLinkLayout.QrCardWidth)
            .height(ShareGroupLinkLayout.QrCardHeight)
            .shadow(AppElevation.medium, AppShapes.largeCard)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.section)
            .testTag("share_group_link_qr_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GroupBranding(group)
        Spacer(Modifier.height(AppSpacing.large))
        // A Spacer with a background, used as a one-line divider between the branding row and the
        // QR area.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(AppSpacing.hairline)
                .background(ShareGroupDivider)
        )
        Spacer(Modifier.height(AppSpacing.large))
        // The border is drawn before the padding, so the QR image sits inset inside the bordered
        // square rather than touching the border.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(ShareGroupLinkLayout.QrGraphicSize)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface)
                .border(AppBorders.standard, ShareGroupDivider, AppShapes.largeCard)
                .padding(AppSpacing.large)
                .testTag("share_group_link_qr"),
            contentAlignment = Alignment.Center
        ) {
            // Failure is checked before null, because a failed generation also leaves qrPng null
            // and would otherwise show a spinner forever.
            when {
                qrGenerationFailed -> Text("二维码生成失败", color = ShareGroupHint, style = AppTypography.hint)
                qrPng == null -> CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    color = ShareGroupGold,
                    strokeWidth = AppBorders.progress
                )
                else -> AsyncImage(
                    model = qrPng,
                    contentDescription = "群聊邀请二维码",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.large))
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "该二维码及群链接 7 天内有效",
                color = ShareGroupText,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = AppTypography.hint
            )
            // Limited to one line. A long formatted date is cut off rather than wrapping.
            Text(
                text = "失效日期：$expiryDate（过期后将自动更新）",
                color = ShareGroupHint,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = AppTypography.assistLabel
            )
        }
    }
}

@Composable
private fun GroupBranding(group: GroupChat) {
    // The height is fixed at 48 dp to match the avatar circle, so the two text lines must fit
    // within it.
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(AppShapes.circle).background(Color(0xFFFFF9E6)),
            contentAlignment = Alignment.Center
        ) {
            // A null or blank avatar URL falls back to the tinted group icon on the pale circle.
            if (!group.avatarUrl.isNullOrBlank()) {
                AsyncImage(group.avatarUrl, group.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Image(painterResource(Res.drawable.figma_group_users_vector), null, Modifier.size(28.dp), colorFilter = ColorFilter.tint(AppColors.textGold))
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.Start
        ) {
            Text(group.name, color = ShareGroupText, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AppTypography.sectionTitle)
            // The fallback here omits the leading word used in groupInviteShareContent, because
            // this line already starts with the invite phrase. coerceAtLeast turns a negative
            // member count into 0, so -3 shows as 0 members.
            Text("邀请你加入${group.introduction.ifBlank { "群聊，一起交流" }} • ${group.memberCount.coerceAtLeast(0)}位成员", color = ShareGroupHint, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AppTypography.hint)
        }
    }
}

@Composable
private fun GroupLinkActionsCard(
    inviteUrl: String,
    onCopy: () -> Unit,
    onShareWeChat: () -> Unit,
    onSaveQrCode: () -> Unit
) {
    // The height is only a minimum, so the card can grow if the text needs more room. The shadow,
    // clip and background order is the same as on the QR card.
    Column(
        modifier = Modifier
            .width(ShareGroupLinkLayout.ActionCardWidth)
            .heightIn(min = ShareGroupLinkLayout.ActionCardHeight)
            .shadow(AppElevation.medium, AppShapes.largeCard)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large)
            .testTag("share_group_link_action_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("专属群聊链接", color = ShareGroupText, fontWeight = FontWeight.Bold, style = AppTypography.compactAction)
            Spacer(Modifier.weight(1f))
            // A fixed 60 dp pill with a green tint that labels the link as time-limited.
            Box(
                modifier = Modifier.width(60.dp).heightIn(min = 17.dp).clip(AppShapes.tag).background(ShareGroupTag),
                contentAlignment = Alignment.Center
            ) { Text("限时有效", color = ShareGroupTagText, fontWeight = FontWeight.Medium, style = AppTypography.assistLabel) }
        }
        Spacer(Modifier.height(AppSpacing.large))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ShareGroupLinkLayout.LinkFieldHeight)
                .clip(AppShapes.card)
                .background(ShareGroupField)
                .border(AppBorders.standard, ShareGroupDivider, AppShapes.card)
                .padding(start = AppSpacing.large, end = AppSpacing.medium),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the URL take the leftover width and end with an ellipsis, so the 44
            // dp copy badge always stays visible.
            Text(
                text = inviteUrl,
                modifier = Modifier.weight(1f),
                color = ShareGroupSecondary,
                style = AppTypography.compactAction,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The badge calls the same onCopy as the full copy button below, so both give the same
            // result and the same tip.
            Box(
                modifier = Modifier
                    .width(44.dp)
                    .heightIn(min = 22.dp)
                    .clip(AppShapes.tag)
                    .background(AppColors.surface)
                    .border(AppBorders.standard, Color(0xFFE0E0E0), AppShapes.tag)
                    .shareGroupClick(onClick = onCopy)
                    .testTag("share_group_link_copy_badge"),
                contentAlignment = Alignment.Center
            ) { Text("复制", color = ShareGroupText, fontWeight = FontWeight.Medium, style = AppTypography.compactAction) }
        }
        Spacer(Modifier.height(AppSpacing.large))
        // The gold fill and the pill shape are passed in the modifier. The button's own clip then
        // limits the click area to the same shape.
        ShareGroupActionButton(
            text = "分享群链接给微信好友",
            icon = { Icon(painterResource(Res.drawable.figma_wechat_share), contentDescription = null, modifier = Modifier.size(16.dp)) },
            modifier = Modifier
                .fillMaxWidth()
                .height(ShareGroupLinkLayout.PrimaryButtonHeight)
                .background(ShareGroupGold, AppShapes.pill)
                .testTag("share_group_link_wechat"),
            textColor = ShareGroupText,
            onClick = onShareWeChat
        )
        Spacer(Modifier.height(AppSpacing.small))
        Row(
            modifier = Modifier.fillMaxWidth().height(ShareGroupLinkLayout.SecondaryButtonHeight),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
            verticalAlignment = Alignment.Top
        ) {
            // Both secondary buttons take equal width through weight(1f) and share the same grey
            // pill border.
            ShareGroupActionButton(
                text = "复制完整链接", icon = { Icon(painterResource(Res.drawable.figma_copy_link), contentDescription = null, modifier = Modifier.size(16.dp)) },
                modifier = Modifier.weight(1f).height(44.dp).border(AppBorders.standard, Color(0xFFE0E0E0), AppShapes.pill).testTag("share_group_link_copy"),
                textColor = AppColors.textBody, onClick = onCopy
            )
            ShareGroupActionButton(
                text = "保存群二维码", icon = { Icon(painterResource(Res.drawable.figma_save_qr), contentDescription = null, modifier = Modifier.size(16.dp)) },
                modifier = Modifier.weight(1f).height(44.dp).border(AppBorders.standard, Color(0xFFE0E0E0), AppShapes.pill).testTag("share_group_link_save"),
                textColor = AppColors.textBody, onClick = onSaveQrCode
            )
        }
    }
}

/**
 * The caller's modifier is applied first, so its size, background and border are in place before
 * the pill clip and the click handler are added.
 */
@Composable
private fun ShareGroupActionButton(
    text: String,
    icon: @Composable () -> Unit,
    modifier: Modifier,
    textColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.clip(AppShapes.pill).shareGroupClick(onClick),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Text(text, color = textColor, fontWeight = FontWeight.Bold, maxLines = 1, style = AppTypography.compactAction)
    }
}

// Clickable without a press indication.
@Composable
private fun Modifier.shareGroupClick(onClick: () -> Unit): Modifier {
    // Remembered so the clickable keeps the same interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
