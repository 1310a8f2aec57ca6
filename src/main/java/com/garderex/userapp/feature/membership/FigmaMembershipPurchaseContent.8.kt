/*
 * Shows a bottom sheet with a title, a body and a close button, over a dimmed full-screen
 * backdrop. The caller owns all of its state: it passes loading, content and error in, and it
 * hears back through onRetry and onDismiss. The sheet itself keeps only its scroll position. The
 * body shows exactly one of three states: a spinner, scrollable HTML, or a message with a retry
 * link.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

/**
 * These colours are private to this sheet; two reuse theme tokens and two are fixed ARGB values.
 */
private val MembershipPageBg = Color(0xFFFAFAF6)
private val MembershipText = AppColors.textPrimary
private val MembershipSub = Color(0xFF7E7E7E)
private val MembershipGold = AppColors.actionGold

@Composable
fun MembershipAgreementSheet(
    title: String,
    loading: Boolean,
    content: String,
    error: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The backdrop fills the screen at 55% black, and the bottom-centre alignment pins the
    // 78%-high sheet to the lower edge.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).membershipClickable(onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty click handler keeps taps on the sheet from reaching the dismissing backdrop.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.78f).clip(AppShapes.bottomSheet).background(AppColors.surface).membershipClickable {}
                .navigationBarsPadding().padding(AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            Spacer(Modifier.height(AppSpacing.medium))
            // weight(1f) gives the body whatever height is left after the title, spacers and
            // button, so a long body never pushes the close button out of view.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .clip(AppShapes.card).background(MembershipPageBg).padding(AppSpacing.medium),
                contentAlignment = Alignment.Center,
            ) {
                // Branch order sets priority: loading wins even when old content is still passed
                // in, and content wins over error, so error only shows when content is blank.
                when {
                    loading -> CircularProgressIndicator(color = MembershipGold)
                    // Whitespace-only content fails isNotBlank and falls through to the message
                    // branch.
                    content.isNotBlank() -> Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        HtmlContent(content = content, textColor = MembershipSub)
                    }
                    else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // With a null error, the message is built from the title instead.
                        Text(
                            error ?: "${title}内容暂未配置",
                            color = MembershipSub,
                            textAlign = TextAlign.Center,
                            style = AppTypography.body,
                        )
                        Spacer(Modifier.height(AppSpacing.medium))
                        // The retry link only calls onRetry; the spinner appears once the caller
                        // sets loading to true.
                        Text(
                            "重新加载",
                            color = AppColors.agreementLink,
                            style = AppTypography.agreementLink,
                            modifier = Modifier.membershipClickable(onRetry),
                        )
                    }
                }
            }
            Spacer(Modifier.height(AppSpacing.large))
            // The close button shares onDismiss with the backdrop tap.
            MembershipPrimaryButton("关闭", onDismiss)
        }
    }
}
