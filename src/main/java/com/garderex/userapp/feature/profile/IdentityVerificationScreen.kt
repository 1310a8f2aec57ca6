/*
 * Renders the identity-verification form for a view model. It collects the view model's UI state
 * with lifecycle awareness and draws everything from it: status banner, two ID-photo slots,
 * recognition progress, text fields and submit button. Every tap or edit becomes an
 * IdentityVerificationEvent sent back through sendEvent. The screen keeps no form data of its own;
 * its only local state is a toast string, filled from the view model's one-off effect stream and
 * cleared by a timer. Read-only mode is applied in two ways: the submit action is hidden, and each
 * click and edit callback checks the flag before forwarding.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * Page background for the whole screen; the other colours alias theme tokens so every part of the
 * screen uses the same palette.
 */
private val IdentityBg = Color(0xFFF9F7F0)
private val IdentityGold = AppColors.actionGold
/**
 * Internal rather than private, so other files in the module can reuse this text colour.
 */
internal val IdentityText = AppColors.textPrimary
private val IdentityHint = AppColors.textHint

@Composable
fun IdentityVerificationScreen(
    viewModel: IdentityVerificationViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. Each emitted message reaches the lambda, which stores it in toast.
    LaunchedEffect(Unit) { viewModel.effect.collect(IdentityToastCollector(toast = { toast = it })) }
    // Restarts whenever toast changes, so a new message arriving inside the 1800 ms window cancels
    // the pending delay and gets its own full 1800 ms. Assigning the same string again is not a
    // state change, so it does not extend the timer.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(1800L)
            toast = null
        }
    }
    // A Box rather than a Column so the toast can be layered over the form instead of taking
    // layout space.
    Box(modifier = Modifier.fillMaxSize().background(IdentityBg)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            AppTopBar(title = "实名认证", pagePath = "identity_verification", onBack = onBack)
            // While loading, the form is not composed at all; the spinner fills the weighted
            // height left under the top bar.
            if (state.loading) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = IdentityGold)
                }
            } else {
                // weight(1f) gives the scrolling column a bounded height (the space under the top
                // bar), which verticalScroll needs to scroll within.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    // status is nullable, and no banner is drawn when it is null.
                    state.status?.let { IdentityStatus(status = it, message = state.statusMessage) }
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(AppColors.surface).padding(AppSpacing.medium),
                    ) {
                        Text("身份证照片", color = IdentityText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                        Spacer(Modifier.height(AppSpacing.medium))
                        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.Top) {
                            // uploading is true only for the slot equal to state.uploading, so at
                            // most one box shows progress. For example, uploading == BACK leaves
                            // this front box showing its plus sign.
                            IdentityImageBox(
                                label = "人像面",
                                url = state.frontUrl,
                                uploading = state.uploading == IdentityImageSlot.FRONT,
                                readOnly = state.readOnly,
                                modifier = Modifier.weight(1f),
                            ) { viewModel.sendEvent(IdentityVerificationEvent.PickImage(IdentityImageSlot.FRONT)) }
                            IdentityImageBox(
                                label = "国徽面",
                                url = state.backUrl,
                                uploading = state.uploading == IdentityImageSlot.BACK,
                                readOnly = state.readOnly,
                                modifier = Modifier.weight(1f),
                            ) { viewModel.sendEvent(IdentityVerificationEvent.PickImage(IdentityImageSlot.BACK)) }
                        }
                        // Recognition progress is shown under both photo slots rather than tied to
                        // either one.
                        if (state.recognizing) {
                            Row(
                                modifier = Modifier.padding(top = AppSpacing.small),
                                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(AppSizes.progressSmall),
                                    color = IdentityGold,
                                    strokeWidth = AppBorders.progressThin,
                                )
                                Text("身份证信息识别中…", color = IdentityHint, style = AppTypography.hint)
                            }
                        }
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(AppColors.surface).padding(AppSpacing.medium),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    ) {
                        Text("认证信息", color = IdentityText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
                        // The phone field is always read-only with an empty change handler,
                        // regardless of state.readOnly.
                        IdentityInput("手机号", state.displayPhone, "账号绑定手机号", readOnly = true) { }
                        IdentityInput("真实姓名", state.realName, "上传证件后自动识别", readOnly = state.readOnly) {
                            viewModel.sendEvent(IdentityVerificationEvent.RealNameChanged(it))
                        }
                        // The field shows displayIdCard, and each edit is sent as the full text
                        // the field now holds.
                        IdentityInput("身份证号", state.displayIdCard, "上传证件后自动识别", readOnly = state.readOnly) {
                            viewModel.sendEvent(IdentityVerificationEvent.IdCardChanged(it))
                        }
                    }
                    // In read-only mode the submit action is removed entirely instead of being
                    // disabled.
                    if (!state.readOnly) {
                        IdentityAction(
                            text = when {
                                state.submitting -> "提交中…"
                                state.status == 2 -> "重新提交认证"
                                else -> "提交认证"
                            },
                            color = IdentityGold,
                        ) { viewModel.sendEvent(IdentityVerificationEvent.Submit) }
                    }
                    // The trailing spacer carries navigationBarsPadding so the last content can
                    // scroll clear of the system navigation bar.
                    Spacer(Modifier.height(AppSpacing.large).navigationBarsPadding())
                }
            }
        }
        // Drawn last in the outer Box so it sits above the form, anchored bottom-centre and lifted
        // above the navigation bar.
        toast?.let {
            Text(
                it,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = AppSpacing.section)
                    .clip(AppShapes.pill)
                    .background(Color(0xDD222222))
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                color = Color.White,
                style = AppTypography.body,
            )
        }
    }
}

/**
 * Maps the status code to a label and colour. 1 is green with a check mark, 2 is red, and any
 * other value is amber; both of the latter show "!". The banner background is the same colour at
 * 10% alpha, and the message line appears only when it is not blank.
 */
@Composable
private fun IdentityStatus(status: Int, message: String) {
    val (label, color) = when (status) {
        1 -> "认证已通过" to Color(0xFF52A447)
        2 -> "认证未通过" to Color(0xFFE84C3D)
        else -> "认证审核中" to Color(0xFFE59B28)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(color.copy(alpha = 0.1f))
            .padding(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier.size(30.dp).clip(AppShapes.circle).background(color),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (status == 1) "✓" else "!", color = Color.White, fontWeight = FontWeight.Bold)
        }
        Column(modifier = Modifier.padding(start = AppSpacing.small)) {
            Text(label, color = IdentityText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            if (message.isNotBlank()) {
                Text(message, color = IdentityHint, style = AppTypography.hint)
            }
        }
    }
}

/**
 * Fixed-height photo slot that shows the uploaded image cropped to fill once a URL exists.
 * Otherwise it shows a placeholder whose glyph and caption switch to an uploading form while this
 * slot is uploading.
 */
@Composable
private fun IdentityImageBox(
    label: String,
    url: String,
    uploading: Boolean,
    readOnly: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(108.dp)
            .clip(AppShapes.card)
            .background(Color(0xFFF5F3EE))
            .identityClick { if (!readOnly) onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // A non-blank url takes priority over uploading, so the uploading placeholder only appears
        // on an empty slot; re-uploading over an existing image keeps showing the old one.
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (uploading) "…" else "+",
                    color = IdentityHint,
                    style = AppTypography.keyData,
                )
                Text(
                    if (uploading) "上传中" else "上传身份证$label",
                    color = IdentityHint,
                    style = AppTypography.assistLabel,
                )
            }
        }
    }
}

/**
 * Labelled single text field used for all three form entries; the caller supplies the current
 * value and receives edits through onChange.
 */
@Composable
private fun IdentityInput(label: String, value: String, hint: String, readOnly: Boolean, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
        Text(label, color = IdentityText, style = AppTypography.body)
        BasicTextField(
            value = value,
            onValueChange = { if (!readOnly) onChange(it) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .clip(AppShapes.card)
                .background(Color(0xFFF7F7F7))
                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium),
            enabled = !readOnly,
            textStyle = AppTypography.body.copy(
                color = if (readOnly) AppColors.textSecondary else IdentityText,
                lineHeight = AppTypography.proportionalLineHeight,
            ),
            cursorBrush = SolidColor(IdentityGold),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint is drawn beneath the inner field in the same Box, only while value
                    // is blank, so it disappears with the first character.
                    if (value.isBlank()) Text(hint, color = IdentityHint, style = AppTypography.body)
                    inner()
                }
            },
        )
    }
}

/**
 * Thin wrapper that passes only the text and click handler on to AppSubmitButton.
 */
@Composable
private fun IdentityAction(text: String, color: Color, onClick: () -> Unit) {
    AppSubmitButton(
        text = text,
        onClick = onClick,
    )
}

/**
 * Builds a new MutableInteractionSource and passes a null indication, so taps give no ripple or
 * pressed-state feedback.
 */
private fun Modifier.identityClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)
