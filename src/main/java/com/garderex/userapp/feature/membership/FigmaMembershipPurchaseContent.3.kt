/*
 * Renders the SVIP membership screen. A top bar sits above a lazily scrolled list. The list holds
 * a dark header with the user's identity card, a card built from the fixed benefits list and, for
 * users who are not active, a single one-year plan with a pay button and agreement text. The
 * isActive flag sets the titles, shows the expiry line and decides whether the purchase section
 * appears. Nothing is remembered here: the caller passes user, price and status on each
 * recomposition, and actions leave only through onBack, onPay and onAgreement.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.User

private val MembershipPageBg = Color(0xFFFAFAF6)
private val MembershipHeader = Brush.linearGradient(listOf(Color(0xFF000000), Color(0xFF000000)))

/**
 * Entry point of this screen. A null user is allowed, and every field read from it falls back to
 * zero or a dash.
 */
@Composable
fun FigmaSvipRenewContent(
    user: User?,
    isActive: Boolean,
    price: String,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onAgreement: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().background(MembershipPageBg)) {
        MembershipTopBar(if (isActive) "SVIP会员权益" else "SVIP会员购买", onBack, null)
        // weight(1f) gives the list all the height left below the top bar, so the bar stays in
        // place while the content scrolls.
        LazyColumn(modifier = Modifier.weight(1f)) {
            item {
                Column(modifier = Modifier.fillMaxWidth().background(MembershipHeader).padding(bottom = AppSpacing.section)) {
                    // Growth value and next-level threshold are Longs capped at Int.MAX_VALUE
                    // before conversion, so large values clamp instead of wrapping. For example,
                    // 3000000000 becomes 2147483647, not a negative number. A null user passes 0
                    // for every number.
                    MembershipIdentityCard(user, user?.level ?: 0, user?.integral ?: 0, user?.growthValue?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0, user?.nextLevelThreshold?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0, isActive)
                    // A null or blank expiry time shows as "--" rather than an empty date.
                    if (isActive) Text(text = "会员有效期至 ${user?.svipExpireTime.takeIf { it?.isNotBlank() == true } ?: "--"}", modifier = Modifier.padding(start = AppSpacing.section, top = AppSpacing.small), color = Color(0xFFE8D8C4), style = AppTypography.hint)
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.section), verticalArrangement = Arrangement.spacedBy(AppSpacing.section)) {
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(AppColors.surface).padding(AppSpacing.cardContent),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
                    ) {
                        MembershipSectionTitle(if (isActive) "尊享会员权益" else "购买即享会员权益")
                        // Benefits are drawn in list order with 10dp between rows, so reordering
                        // purchaseBenefits reorders the screen.
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { purchaseBenefits.forEach { PurchaseBenefitRow(it) } }
                    }
                    // Active members see only the benefits. The plan, the pay button and the
                    // agreement are left out entirely.
                    if (!isActive) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large), verticalArrangement = Arrangement.spacedBy(AppSpacing.section)) {
                            MembershipSectionTitle("选择购买套餐")
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.Top) {
                                // The price is placed after "¥" as given, so the caller passes it
                                // without a currency sign. For example, "298" shows as "¥298". The
                                // one plan is always drawn both selected and recommended.
                                RenewPlan("购买1年", "¥$price", true, true, Modifier.weight(1f))
                            }
                            AppSubmitButton(text = "立即购买 ¥$price/年", onClick = onPay)
                            AgreementText(onAgreement)
                        }
                    }
                }
            }
            item {
                Spacer(modifier = Modifier.height(AppSpacing.section))
            }
        }
    }
}

/**
 * blue chooses the primary color for the title instead of the important-text color.
 */
private data class PurchaseBenefit(val title: String, val body: String, val blue: Boolean)

private val purchaseBenefits = listOf(
    PurchaseBenefit("配额进阶", "SVIP尊享独立续费通道，成为SVIP后，月度、周度、每日配额额外增加", false),
    PurchaseBenefit("申领/红榜配额继承", "SUP可以继承SVIP发起的申领未领完名额", true),
    PurchaseBenefit("连续奖励加赠", "购买后即可享受SVIP增加的7天、30天、90天连续奖励加赠", false),
    PurchaseBenefit("会员专享免费体验", "SVIP购买后，月度体验订阅增加4次/个月，周体验增加1次/周", true),
    PurchaseBenefit("综合增益", "等级积分、获取次数、全局倍率以及各无门槛免费任务，均等同SUP处理", false),
)

@Composable
private fun PurchaseBenefitRow(benefit: PurchaseBenefit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The color choice here is the only place the blue flag is read.
        Text(benefit.title, color = if (benefit.blue) FigmaPrimary else AppColors.textImportant, style = AppTypography.body, fontWeight = FontWeight.Medium)
        Text(benefit.body, color = AppColors.textSecondary, style = AppTypography.domainDescription)
    }
}

@Composable
private fun RenewPlan(title: String, price: String, selected: Boolean, recommended: Boolean, modifier: Modifier = Modifier) {
    // selected switches both the fill and the border to the primary color. An unselected plan gets
    // the surface fill and a strong border.
    Box(modifier = modifier.height(78.dp).clip(AppShapes.smallCard).background(if (selected) FigmaPrimary else FigmaSurface).border(AppSpacing.divider, if (selected) FigmaPrimary else AppColors.borderStrong, AppShapes.smallCard)) {
        // The badge is aligned to the top-end corner. Its top-end rounding uses the card content
        // spacing and its bottom-start rounding uses the small spacing.
        if (recommended) Text("推荐", modifier = Modifier.align(Alignment.TopEnd).height(18.dp).clip(RoundedCornerShape(topEnd = AppSpacing.cardContent, bottomStart = AppSpacing.small)).background(Color(0xFFFF3333)).padding(horizontal = AppSpacing.small, vertical = 2.dp), color = Color.White, style = AppTypography.caption)
        // SpaceBetween spreads the title, price and caption over the fixed 78dp height.
        Column(modifier = Modifier.fillMaxSize().padding(AppSpacing.inlineGap), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny2), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = if (selected) Color.White else AppColors.textPrimary, style = AppTypography.secondaryBody, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            Text(price, color = if (selected) Color.White else AppColors.textImportant, style = AppTypography.body, fontWeight = FontWeight.SemiBold)
            Text("---", color = Color(0xFFFF3333), style = AppTypography.caption)
        }
    }
}

@Composable
private fun AgreementText(onAgreement: () -> Unit) {
    val text = buildAnnotatedString {
        append("支付前请阅读并同意")
        // Only the text between pushLink and pop is clickable and calls onAgreement. The pop is
        // needed, or the link would also cover the following line.
        pushLink(LinkAnnotation.Clickable("agreement", TextLinkStyles(SpanStyle(color = FigmaPrimary))) { onAgreement() })
        append("《用户服务协议》")
        pop()
        // The newline puts the confirmation notice on its own line under the agreement link.
        append("\n单笔交易达到2000元时，需要进行二次确认")
    }
    Text(text, modifier = Modifier.fillMaxWidth(), color = AppColors.textSecondary, style = AppTypography.hint)
}
