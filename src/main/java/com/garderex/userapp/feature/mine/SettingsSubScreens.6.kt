/*
 * Renders the confirmation panel for cancelling an account, driven entirely by a
 * SettingsAccountState and two callbacks. A warning sits on top, followed by a fixed-height box
 * whose content is picked from the state: a spinner while the agreement loads, scrollable HTML
 * once non-blank text is present, otherwise a placeholder. Two buttons below route to onDismiss
 * and onConfirm, and each is guarded by the state's in-flight flags so the callbacks stay silent
 * during loading or cancellation. The panel keeps no state of its own, so the caller must update
 * the state to move it between these phases.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

/**
 * TextGray, TextHint and Gold alias theme values, so the panel follows AppColors where those are
 * used.
 */
private val CardBg = Color.White
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint
private val Gold = AppColors.actionGold
private val Danger = Color(0xFFF52929)

@Composable
private fun CancelAccountPanel(
    state: SettingsAccountState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is 86% of the parent but capped at 320dp: a 300dp parent gives 258dp, while on a 600dp
    // parent the cap wins over 516dp.
    Column(
        modifier = modifier
            .fillMaxWidth(0.86f)
            .widthIn(max = 320.dp)
            .clip(AppShapes.card)
            .background(CardBg)
            .padding(
                start = AppSpacing.medium,
                top = AppSpacing.large,
                end = AppSpacing.medium,
                bottom = AppSpacing.medium,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "注销后账号将无法恢复，请谨慎操作。",
            color = Danger,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = AppTypography.pageTitle,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // The fixed 210dp height keeps the panel the same size across the loading, content and
        // empty states, and long agreements scroll inside instead of growing the panel.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .clip(AppShapes.card)
                .background(Color(0xFFF7F7F7))
                .padding(AppSpacing.small),
            contentAlignment = Alignment.TopStart,
        ) {
            // Loading is checked first, so any earlier HTML stays hidden while a reload runs. A
            // blank string, whether empty or whitespace only, falls through to the placeholder.
            when {
                state.loadingCancelAgreement -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Gold,
                )
                // rememberScrollState keeps the scroll position across recompositions while this
                // branch stays active.
                state.cancelAgreementHtml.isNotBlank() -> Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    HtmlContent(state.cancelAgreementHtml)
                }
                else -> Text(
                    text = "暂无注销协议内容",
                    modifier = Modifier.align(Alignment.Center),
                    color = TextHint,
                    style = AppTypography.body,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        // weight(1f) on both buttons splits the row width evenly after the small gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top,
        ) {
            DialogButton(
                text = "暂不注销",
                background = Color(0xFFF2F2F2),
                contentColor = TextGray,
                modifier = Modifier.weight(1f),
                onClick = {
                    // Dismissing is blocked while the cancellation request is running.
                    if (!state.cancellingAccount) {
                        onDismiss()
                    }
                },
            )
            // The label switches while cancellingAccount is true, which is the only progress cue
            // for the request.
            DialogButton(
                text = if (state.cancellingAccount) "注销中..." else "确认注销账户",
                background = Danger,
                contentColor = Color.White,
                modifier = Modifier
                    .weight(1f)
                    .testTag("settings_cancel_confirm"),
                onClick = {
                    if (!state.loadingCancelAgreement && !state.cancellingAccount) {
                        onConfirm()
                    }
                },
            )
        }
    }
}
