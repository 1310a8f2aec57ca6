/*
 * Shows a full-screen invitation poster for a recommender, with a QR code for the registration
 * link, and lets the user save the drawn poster to the photo library. The link comes from the
 * invite code and the current API environment. buildQrPng runs off the main thread, and its PNG
 * bytes are decoded into a bitmap for display. The poster column records its own drawing into a
 * graphics layer, and the save button hands that layer to the poster saver. One retry counter
 * restarts both the QR build and the avatar load, while the saver's state flow drives the save
 * button, its label and the result dialog.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.platform.PhotoLibrarySaver
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.navigation.H5Routes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.app_logo
import userapp.shared.generated.resources.live_default_avatar

/**
 * Agreement state is hoisted to the caller: the checkbox row reports changes through
 * onAgreementChange, and onClose is shared by the close circle and the cancel text.
 */
@Composable
fun RecommenderPosterPopup(
    data: RecommenderData,
    agreed: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    onAgreement: () -> Unit
) {
    // Remembered once, so the platform check is not repeated on each recomposition; when it is
    // false the save button is left out entirely.
    val supportsImageBytes = remember { PhotoLibrarySaver().supportsImageBytes }
    // Collected as state, so an environment change recomputes qrUrl, which rekeys the QR state
    // below and restarts the QR effect.
    val environment by ApiConfig.environment.collectAsState()
    val qrUrl = H5Routes.recommenderRegistration(data.inviteCode, environment)
    // Keyed on qrUrl, so a new link starts again from no bytes and the unfinished placeholder.
    var qrBytes by remember(qrUrl) { mutableStateOf<ByteArray?>(null) }
    var qrFinished by remember(qrUrl) { mutableStateOf(false) }
    // Shared retry counter: each increment rekeys the avatar flags, restarts the QR effect and
    // recreates the AsyncImage through key().
    var imageRetry by remember { mutableStateOf(0) }
    // With no avatar URL the default drawable is shown, so the avatar counts as ready at once; for
    // example, null or "   " gives true, while a real URL waits for onSuccess.
    var avatarReady by remember(data.avatarUrl, imageRetry) { mutableStateOf(data.avatarUrl.isNullOrBlank()) }
    var avatarError by remember(data.avatarUrl, imageRetry) { mutableStateOf(false) }
    // A new saver instance, with its own state flow, is created whenever the link, nickname or
    // avatar changes.
    val posterSaver = remember(qrUrl, data.nickname, data.avatarUrl) {
        // Each save writes the bytes under a fixed file name and PNG MIME type through a freshly
        // created PhotoLibrarySaver.
        RecommenderPosterSaver { bytes -> PhotoLibrarySaver().saveImageBytes(bytes, "recommender_invite.png", "image/png") }
    }
    val saveState by posterSaver.state.collectAsState()
    val scope = rememberCoroutineScope()
    val posterLayer = rememberGraphicsLayer()
    // Restarts when the link changes or a retry is requested; restarting cancels the previous
    // coroutine, so a stale result is never assigned.
    LaunchedEffect(qrUrl, imageRetry) {
        // Reset first so the placeholder reads as in progress rather than failed while the new
        // code is built.
        qrFinished = false
        // Encoding runs on Dispatchers.Default to keep it off the main thread; a null result
        // leaves qrImage null and is reported as a failure once qrFinished is true.
        qrBytes = withContext(Dispatchers.Default) { recommenderPosterQrCode(qrUrl) }
        qrFinished = true
    }
    // Decoding is keyed on the byte array, so it happens once per generated code rather than on
    // every recomposition.
    val qrImage = remember(qrBytes) { qrBytes?.decodeToImageBitmap() }
    // Saving needs every condition at once: agreement, a loaded avatar, a decoded QR, a non-blank
    // nickname, no save in progress and nothing already saved. For example, if agreed is true but
    // the avatar failed, avatarReady is false and the button stays disabled.
    val canSave = agreed && avatarReady && qrImage != null && data.nickname.isNotBlank() && !saveState.busy && !saveState.saved
    // BoxWithConstraints supplies maxHeight, which sizes the poster area and its top offset.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0x99000000)).testTag("recommender-poster-dialog")) {
        // Half the available height, capped at 376dp: a maxHeight of 600dp gives 300dp, and 900dp
        // gives 376dp.
        val posterHeight = minOf(376.dp, maxHeight * 0.5f)
        Column(
            modifier = Modifier.align(Alignment.TopCenter)
                .padding(top = minOf(98.dp, maxHeight * 0.12f))
                .width(280.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The poster scrolls inside a fixed-height box, so content taller than posterHeight
            // stays reachable without changing the layout around it.
            Box(Modifier.fillMaxWidth().height(posterHeight).verticalScroll(rememberScrollState())) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        // Records the poster into posterLayer so it can be saved as an image
                        .drawWithContent {
                            // Placed before clip, background, border and padding, so those are
                            // recorded too; drawing the layer back means the screen shows exactly
                            // what will be saved.
                            posterLayer.record { this@drawWithContent.drawContent() }
                            drawLayer(posterLayer)
                        }
                        .clip(AppShapes.dialog)
                        .background(Color(0xFFFFFCF4))
                        .border(AppBorders.standard, Color(0xFFF0DDAF), AppShapes.dialog)
                        .padding(AppSpacing.large),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(Res.drawable.app_logo),
                        "水贝搬运工",
                        Modifier.size(32.dp)
                    )
                    Spacer(Modifier.height(AppSpacing.tiny))
                    Text("水贝搬运工", color = Color(0xFFFF7300), fontWeight = FontWeight.Medium, style = AppTypography.body)
                    Spacer(Modifier.height(AppSpacing.small))
                    // Promoters see their identity text in place of the generic invitation label.
                    Text(
                        if (data.isPromoter) data.identity else "邀请好友",
                        color = AppColors.textSecondary,
                        style = AppTypography.hint
                    )
                    Spacer(Modifier.height(AppSpacing.medium))
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .clip(AppShapes.card)
                            .background(AppColors.surface)
                            .border(AppBorders.standard, Color(0xFFF0DDAF), AppShapes.card)
                            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The blank check matches the avatarReady default, so the default drawable
                        // is used exactly when no load is awaited.
                        if (!data.avatarUrl.isNullOrBlank()) {
                            // key() disposes and recreates the AsyncImage on each retry, so the
                            // image request is made again.
                            key(imageRetry) {
                                AsyncImage(
                                    model = data.avatarUrl,
                                    contentDescription = "用户头像",
                                    modifier = Modifier.size(36.dp).clip(AppShapes.pill).testTag("recommender-poster-avatar"),
                                    onSuccess = {
                                        avatarReady = true
                                        avatarError = false
                                    },
                                    onError = {
                                        avatarReady = false
                                        avatarError = true
                                    }, contentScale = ContentScale.Crop
                                )
                            }
                        } else {
                            Image(
                                painterResource(Res.drawable.live_default_avatar),
                                "默认头像",
                                Modifier.size(36.dp).clip(AppShapes.pill)
                            )
                        }
                        Spacer(Modifier.width(AppSpacing.medium))
                        // weight(1f) gives the text column only the space left after the avatar,
                        // so a long nickname is cut with an ellipsis on one line.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
                            Text(
                                data.nickname,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = AppColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = AppTypography.sectionTitle,
                                modifier = Modifier.testTag("recommender-poster-nickname")
                            )
                            Text(
                                "邀请你加入水贝搬运工",
                                color = AppColors.textHint,
                                maxLines = 1,
                                style = AppTypography.assistLabel
                            )
                        }
                    }
                    Spacer(Modifier.height(AppSpacing.large))
                    Text(
                        "分享尊享福利，携手共享金彩收益",
                        Modifier.fillMaxWidth(),
                        color = AppColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.pageTitle
                    )
                    Spacer(Modifier.height(AppSpacing.large))
                    Box(
                        Modifier.fillMaxWidth()
                            .height(AppBorders.divider)
                            .background(Color(0xFFF0DDAF))
                    )
                    Spacer(Modifier.height(AppSpacing.medium))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            // The invite code stays blank until the user agrees, just as the QR
                            // image is hidden until then.
                            val inviteCode = if (agreed) data.inviteCode else ""
                            Text("专属邀请码", color = AppColors.textHint, style = AppTypography.hint)
                            Spacer(Modifier.height(AppSpacing.tiny))
                            Text(
                                inviteCode,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = AppColors.textGold,
                                fontWeight = FontWeight.Bold,
                                style = AppTypography.keyData,
                                modifier = Modifier.testTag("recommender-poster-invite-code")
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier.size(80.dp).background(AppColors.surface).padding(AppSpacing.small),
                                contentAlignment = Alignment.Center
                            ) {
                                val image = qrImage
                                // The QR image is shown only when it is decoded and the user has
                                // agreed; otherwise a status text fills the box.
                                if (image != null && agreed) {
                                    Image(
                                        image,
                                        "邀请注册二维码",
                                        Modifier.fillMaxSize().testTag("recommender-poster-qr"),
                                        filterQuality = FilterQuality.None
                                    )
                                } else {
                                    Text(
                                        if (image != null) "同意协议后显示" else if (qrFinished) "二维码生成失败" else "二维码生成中",
                                        color = AppColors.textHint,
                                        style = AppTypography.assistLabel
                                    )
                                }
                            }
                            Text("扫码立即注册", color = AppColors.textHint, style = AppTypography.assistLabel)
                        }
                    }
                }
            }
            Spacer(Modifier.height(AppSpacing.large))
            // The close circle calls the same onClose as the cancel text.
            Box(
                Modifier.size(36.dp).testTag("recommender-poster-close").clip(AppShapes.pill)
                    .border(AppBorders.standard, Color.White, AppShapes.pill).clickable(
                        onClick = onClose
                    ), contentAlignment = Alignment.Center
            ) { Text("×", color = Color.White, style = AppTypography.largeSymbol) }
        }
        // The action sheet is aligned to the bottom of the same box and drawn over the poster
        // column where they overlap.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(AppShapes.bottomSheet)
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            RecommenderAgreementRow(
                agreed,
                onAgreementChange,
                onAgreement,
                linkTestTag = "recommender-poster-agreement-link"
            )
            // The prompt appears when the avatar failed or the QR build finished without an image,
            // and the avatar message takes precedence. One tap increments imageRetry, which
            // retries both.
            if (avatarError || (qrFinished && qrImage == null)) {
                val message = if (avatarError) "头像加载失败，点击重试" else "二维码生成失败，点击重试"
                Text(
                    message,
                    Modifier.clickable { imageRetry++ }.padding(vertical = AppSpacing.small),
                    color = AppColors.textHint,
                    style = AppTypography.hint
                )
            }
            // On platforms without image-byte support, no save button or its spacer is composed.
            if (supportsImageBytes) {
                Spacer(Modifier.height(AppSpacing.large))
                Box(
                    Modifier.fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(AppShapes.pill)
                        .background(if (canSave) AppColors.actionGold else AppColors.surfaceMuted)
                        .testTag(if (saveState.saved) "recommender-poster-saved" else if (canSave) "recommender-poster-save" else "recommender-poster-save-disabled")
                        .clickable(enabled = canSave) { scope.launch { saveRecommenderPoster(posterSaver, posterLayer) } },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (saveState.busy) "正在保存，请稍候…" else if (saveState.saved) "已保存到相册" else "保存海报到相册",
                        color = if (canSave || saveState.saved) AppColors.textPrimary else AppColors.textHint,
                        fontWeight = FontWeight.SemiBold,
                        style = AppTypography.sectionTitle
                    )
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            Text(
                "取消",
                Modifier.clickable(onClick = onClose).padding(AppSpacing.medium),
                color = AppColors.textSecondary,
                style = AppTypography.button
            )
        }
    }
    // A non-null result opens the dialog; its confirm and dismiss actions both go to
    // dismissResult. Failure text passes through toSafeUserMessage, with a fixed fallback.
    saveState.result?.let { result ->
        AppConfirmDialog(
            if (result.successful) "保存成功" else "保存失败",
            if (result.successful) "海报已保存到系统相册，可前往相册查看。" else result.message.toSafeUserMessage("海报保存失败，请重试"),
            "我知道了", posterSaver::dismissResult, posterSaver::dismissResult,
            Modifier.testTag("recommender-poster-save-result"),
            null
        )
    }
}

/** The consent row of the poster sheet: the box or row toggles consent, the link opens the share agreement. */
@Composable
private fun RecommenderAgreementRow(
    agreed: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onAgreement: () -> Unit,
    linkTestTag: String,
) {
    AppAgreementRow(
        checked = agreed,
        onToggle = { onAgreementChange(!agreed) },
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《推荐分享服务协议》", onAgreement, Modifier.testTag(linkTestTag)),
        ),
    )
}
