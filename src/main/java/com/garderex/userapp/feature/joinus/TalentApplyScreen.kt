/*
 * Renders the talent-application screen from a view model's state and turns user input into
 * view-model events. TalentApplyScreen collects uiState, listens once on the effect flow for
 * navigation and toast messages, and reloads on resume. It then picks exactly one body: loading
 * spinner, load error, real-name prompt, editable form or review-result card. TalentForm and
 * TalentApplicationResult turn each click or keystroke into a TalentApplyEvent. The view model
 * sends back a new state, which recomposes the screen, so no field keeps its own copy of the text.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.delay

/**
 * Screen-wide colour aliases so the private composables below share one palette. TalentRed is a
 * fixed ARGB literal rather than a theme colour.
 */
private val TalentGold = AppColors.actionGold
private val TalentDark = AppColors.textPrimary
private val TalentHint = AppColors.textHint
private val TalentRed = Color(0xFFE84C3D)

/**
 * Entry composable. onRequireRealName is reached both from the RequireRealName effect and from the
 * unverified card's button. onOpenLive is only called from the result card.
 */
@Composable
fun TalentApplyScreen(
    viewModel: TalentApplyViewModel,
    onBack: () -> Unit,
    onRequireRealName: () -> Unit,
    onOpenLive: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // may be stale until the screen is visible again.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Toast text lives only in this remembered local state, not in the view model, so it is
    // dropped if the composition is recreated. Null means no toast is shown.
    val toastState = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the collector starts once per composition and keeps consuming one-shot
    // effects for as long as the screen is shown.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is TalentApplyEffect.RequireRealName -> onRequireRealName()
                is TalentApplyEffect.Toast -> toastState.value = effect.message
            }
        }
    }
    // Hide the toast again after a short delay.
    LaunchedEffect(toastState.value) {
        // The effect is keyed on the message, so a new message cancels the pending delay and
        // restarts it. For example, message A at 0 ms and message B at 1000 ms keep a toast up
        // until 2800 ms. Emitting the same string again while it is visible does not change the
        // key, so it still hides 1800 ms after the first one.
        if (toastState.value != null) {
            delay(1800)
            toastState.value = null
        }
    }
    // Reload on resume while the user is not yet real-name verified.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // After the user returns from the real-name flow, this picks up a changed verification
        // result. It skips resumes while a load is already running, once the user is verified, or
        // while an error is shown, where only the retry button reloads.
        if (!state.loading && !state.realNameVerified && state.loadError == null) {
            viewModel.sendEvent(TalentApplyEvent.Load)
        }
    }

    // A Box root lets the toast drawn after the Column overlay the page content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(JoinUsApplicationPageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar sits outside the when, so back navigation is available in every state.
            TalentTopBar(onBack = onBack)
            // Branch order sets precedence. Loading wins over an error, an error wins over the
            // real-name check, and the form or result is only reached for a verified user with no
            // error.
            when {
                state.loading -> {
                    // Every branch takes weight(1f) so its body fills the height left under the
                    // top bar.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = TalentGold,
                        )
                    }
                }

                // The error text goes through toSafeUserMessage before display, and retry re-sends
                // Load.
                state.loadError != null -> JoinUsStatusCard(
                    title = "\u52a0\u8f7d\u5931\u8d25",
                    description = state.loadError.orEmpty().toSafeUserMessage(),
                    tone = TalentRed,
                    action = "\u91cd\u8bd5",
                    onAction = { viewModel.sendEvent(TalentApplyEvent.Load) },
                    modifier = Modifier.weight(1f),
                )

                !state.realNameVerified -> JoinUsStatusCard(
                    title = "\u672a\u5b9e\u540d\u8ba4\u8bc1",
                    description = "\u8bf7\u5148\u5b8c\u6210\u5b9e\u540d\u8ba4\u8bc1\u540e\u518d\u7533\u8bf7\u6210\u4e3a\u76f4\u64ad\u8fbe\u4eba",
                    tone = TalentRed,
                    action = "\u524d\u5f80\u8ba4\u8bc1",
                    onAction = onRequireRealName,
                    modifier = Modifier.weight(1f),
                )

                // The editing flag alone picks the form over the result card. EditAgain from the
                // result card is one way the view model can set it.
                state.editing -> TalentForm(
                    state = state,
                    viewModel = viewModel,
                    modifier = Modifier.weight(1f),
                )

                else -> TalentApplicationResult(
                    state = state,
                    viewModel = viewModel,
                    onOpenLive = onOpenLive,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Placed bottom-centre above the navigation bar with an extra 76 dp, so the toast clears
        // the bottom of the page.
        toastState.value?.let {
            Text(
                text = it,
                color = Color.White,
                style = AppTypography.body,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 76.dp)
                    .clip(AppShapes.pill)
                    .background(Color(0xDD222222))
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
            )
        }
    }
}

@Composable
private fun TalentTopBar(onBack: () -> Unit) {
    // telemetryPath is a fixed key handed to AppTopBar for this screen.
    AppTopBar(
        title = "\u8fbe\u4eba\u5165\u9a7b",
        pagePath = "talent_apply",
        onBack = onBack,
    )
}

@Composable
private fun TalentForm(
    state: TalentApplyState,
    viewModel: TalentApplyViewModel,
    modifier: Modifier = Modifier,
) {
    // The modifier carries the parent's weight, and the form scrolls inside that bounded height.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        TalentFormCard("\u57fa\u672c\u4fe1\u606f") {
            // A controlled field: it shows state.realName and only changes once the view model
            // reflects the new text back into state. The other fields follow the same pattern.
            TalentField(
                label = "\u59d3\u540d",
                value = state.realName,
                hint = "\u8bf7\u8f93\u5165\u59d3\u540d",
                onChange = { viewModel.sendEvent(TalentApplyEvent.RealNameChanged(it)) },
            )
            TalentField(
                label = "\u624b\u673a\u53f7",
                value = state.phone,
                hint = "\u8bf7\u8f93\u5165\u624b\u673a\u53f7",
                onChange = { viewModel.sendEvent(TalentApplyEvent.PhoneChanged(it)) },
            )
            TalentField(
                label = "\u8eab\u4efd\u8bc1\u53f7",
                value = state.idCard,
                hint = "\u8bf7\u8f93\u5165\u8eab\u4efd\u8bc1\u53f7",
                onChange = { viewModel.sendEvent(TalentApplyEvent.IdCardChanged(it)) },
            )
        }
        TalentFormCard("\u8eab\u4efd\u8bc1\u7167\u7247") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // A slot shows its uploading text only when state.uploading equals that slot.
                // Because the field holds one slot, the two pickers never both show progress.
                TalentUpload(
                    label = "\u8eab\u4efd\u8bc1\u6b63\u9762",
                    url = state.idCardFront,
                    uploading = state.uploading == TalentIdImageSlot.FRONT,
                    modifier = Modifier.weight(1f),
                    onClick = { viewModel.sendEvent(TalentApplyEvent.PickImage(TalentIdImageSlot.FRONT)) },
                )
                TalentUpload(
                    label = "\u8eab\u4efd\u8bc1\u53cd\u9762",
                    url = state.idCardBack,
                    uploading = state.uploading == TalentIdImageSlot.BACK,
                    modifier = Modifier.weight(1f),
                    onClick = { viewModel.sendEvent(TalentApplyEvent.PickImage(TalentIdImageSlot.BACK)) },
                )
            }
        }
        TalentFormCard("\u6536\u6b3e\u4fe1\u606f") {
            TalentField(
                label = "\u5f00\u6237\u884c",
                value = state.bankName,
                hint = "\u8bf7\u8f93\u5165\u5f00\u6237\u884c",
                onChange = { viewModel.sendEvent(TalentApplyEvent.BankNameChanged(it)) },
            )
            TalentField(
                label = "\u94f6\u884c\u5361\u53f7",
                value = state.bankCardNumber,
                hint = "\u8bf7\u8f93\u5165\u5361\u53f7/\u5bf9\u516c\u8d26\u6237",
                onChange = { viewModel.sendEvent(TalentApplyEvent.BankCardChanged(it)) },
            )
        }
        TalentFormCard("\u7533\u8bf7\u8bf4\u660e") {
            // A taller minimum height, 82 dp instead of the default 42, gives room for the
            // free-text reason.
            TalentField(
                label = "\u7533\u8bf7\u7406\u7531",
                value = state.applyReason,
                hint = "\u8bf7\u8bf4\u660e\u60a8\u7684\u5185\u5bb9\u65b9\u5411\u6216\u76f4\u64ad\u7ecf\u9a8c",
                minHeight = 82,
                onChange = { viewModel.sendEvent(TalentApplyEvent.ApplyReasonChanged(it)) },
            )
        }
        // submitting comes from state, so the button's busy look follows the view model rather
        // than local clicks.
        AppSubmitButton(
            text = "\u63d0\u4ea4\u7533\u8bf7",
            loading = state.submitting,
            onClick = { viewModel.sendEvent(TalentApplyEvent.Submit) },
        )
        // navigationBarsPadding on the final spacer lets the last card scroll clear of the system
        // bar.
        Spacer(Modifier.height(AppSpacing.large).navigationBarsPadding())
    }
}

@Composable
private fun TalentApplicationResult(
    state: TalentApplyState,
    viewModel: TalentApplyViewModel,
    onOpenLive: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-blank statusText overrides each branch's default title. For status 3, a non-blank
    // rejectReason replaces the default subtitle. Any status other than 1, 2 or 3 falls into the
    // else branch.
    val (title, subtitle, titleColor) = when (state.status) {
        1 -> Triple(
            state.statusText.ifBlank { "\u5ba1\u6838\u901a\u8fc7" },
            "\u60a8\u5df2\u6210\u4e3a\u76f4\u64ad\u8fbe\u4eba\uff0c\u53ef\u524d\u5f80\u76f4\u64ad\u95f4\u5f00\u64ad",
            Color(0xFF52A447),
        )

        2 -> Triple(
            state.statusText.ifBlank { "\u5df2\u6682\u505c" },
            "\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u5ba2\u670d",
            Color(0xFFE59B28),
        )

        3 -> Triple(
            state.statusText.ifBlank { "\u5ba1\u6838\u672a\u901a\u8fc7" },
            state.rejectReason.ifBlank { "\u8bf7\u4fee\u6539\u8d44\u6599\u540e\u91cd\u65b0\u63d0\u4ea4\u7533\u8bf7" },
            TalentRed,
        )

        else -> Triple(
            state.statusText.ifBlank { "\u5ba1\u6838\u4e2d" },
            "\u8bf7\u8010\u5fc3\u7b49\u5f85\u5ba1\u6838\u7ed3\u679c\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\u5c06\u901a\u77e5\u60a8",
            Color(0xFFE59B28),
        )
    }
    // The button text and the click action below branch on the same status values. Keep the three
    // whens in step, or a label will trigger the wrong action.
    val buttonText = when (state.status) {
        1 -> "\u524d\u5f80\u76f4\u64ad"
        3 -> "\u4fee\u6539\u8d44\u6599"
        else -> "\u5237\u65b0\u72b6\u6001"
    }
    JoinUsStatusCard(
        title = title,
        description = subtitle,
        tone = titleColor,
        action = buttonText,
        onAction = {
            when (state.status) {
                // Status 1 leaves the screen, status 3 reopens the form through EditAgain, and
                // every other status, 2 included, just reloads.
                1 -> onOpenLive()
                3 -> viewModel.sendEvent(TalentApplyEvent.EditAgain)
                else -> viewModel.sendEvent(TalentApplyEvent.Load)
            }
        },
        modifier = modifier,
    )
}

/**
 * A titled card whose content lambda runs in ColumnScope, so children get the card's medium
 * spacing.
 */
@Composable
internal fun TalentFormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = TalentDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
        )
        content()
    }
}

@Composable
internal fun TalentField(
    label: String,
    value: String,
    hint: String,
    minHeight: Int = 42,
    onChange: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // The marker is drawn for every field unconditionally; nothing here checks whether a
            // field is empty.
            Text("*", color = TalentRed, style = AppTypography.body)
            Text(label, color = TalentDark, style = AppTypography.body)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight.dp)
                .clip(AppShapes.card)
                .background(Color(0xFFF7F7F7))
                .padding(
                    horizontal = AppSpacing.medium,
                    vertical = AppSpacing.medium,
                ),
            textStyle = AppTypography.body.copy(
                color = TalentDark,
                lineHeight = AppTypography.proportionalLineHeight,
            ),
            cursorBrush = SolidColor(TalentGold),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint sits under the inner text field and shows whenever value is blank,
                    // which includes whitespace-only text. inner() is drawn after it so the cursor
                    // stays on top.
                    if (value.isBlank()) Text(hint, color = TalentHint, style = AppTypography.body)
                    inner()
                }
            },
        )
    }
}

@Composable
internal fun TalentUpload(
    label: String,
    url: String,
    uploading: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The fixed 104 dp height, with the caller's weight, makes the two upload tiles equal-size
    // boxes.
    Box(
        modifier = modifier
            .height(104.dp)
            .clip(AppShapes.card)
            .background(Color(0xFFF4F3EF))
            .talentClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Once a url exists, the image replaces the placeholder and no uploading text is shown.
        // The tile stays clickable, so tapping it picks a new image for the same slot.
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
                    if (uploading) "\u2026" else "+",
                    color = TalentHint,
                    style = AppTypography.keyData,
                )
                Spacer(Modifier.height(AppSpacing.tiny))
                Text(
                    if (uploading) "\u4e0a\u4f20\u4e2d" else label,
                    color = TalentHint,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

// Click handling without a ripple indication.
private fun Modifier.talentClick(onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick)
