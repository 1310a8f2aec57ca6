/*
 * Builds the VIP upgrade screen in Compose as a top bar fixed above a lazy list. The list's three
 * items are a dark gradient header holding the identity card, the purchase section, and a trailing
 * spacer. User data, price and the pay and agreement callbacks pass straight into those items. The
 * list-building lambda is remembered and keyed on every value it captures, so a change to any of
 * them gives the list fresh content. The same parts (top bar, identity card, section titles,
 * benefit rows, plan, agreement line) also build the SVIP renew page and the member detail page,
 * and the payment and agreement sheets drawn over them.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.displayLegacyNickname
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.domain.model.CurrentVipLevelBenefit
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VipLevelBenefit
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_membership_alipay
import userapp.shared.generated.resources.figma_membership_badge
import userapp.shared.generated.resources.figma_membership_card
import userapp.shared.generated.resources.figma_membership_check_vector
import userapp.shared.generated.resources.figma_membership_close_vector
import userapp.shared.generated.resources.figma_svip_help_vector
import userapp.shared.generated.resources.membership_benefit_clock
import userapp.shared.generated.resources.membership_benefit_gift
import userapp.shared.generated.resources.membership_benefit_settings
import userapp.shared.generated.resources.membership_benefit_truck
import userapp.shared.generated.resources.membership_benefit_users

private val MembershipPageBg = Color(0xFFFAFAF6)
private val MembershipText = AppColors.textPrimary
private val MembershipSub = Color(0xFF7E7E7E)
private val MembershipGold = AppColors.actionGold
private val MembershipBrown = Color(0xFF5C3D1C)
/**
 * With no offsets given, the gradient runs diagonally across the drawn bounds, from near-black at
 * the top-left to dark brown at the bottom-right.
 */
private val MembershipHeader = Brush.linearGradient(
    listOf(
        Color(0xFF0F0E0A),
        Color(0xFF2B1E12),
        Color(0xFF44321A),
    ),
)
private val MembershipProgressLabelBottomPadding = 40.dp

/**
 * Five benefit entries, each a title, a short description and a drawable from the generated
 * resources.
 */
private val purchaseBenefits: List<PurchaseBenefit> = listOf(
    PurchaseBenefit("每日福利", "每日签到获得200成长值", Res.drawable.membership_benefit_gift),
    PurchaseBenefit("整点秒杀", "珍稀补贴，限时抢购", Res.drawable.membership_benefit_clock),
    PurchaseBenefit("超级工具", "自动回收，金价预警使用权限", Res.drawable.membership_benefit_settings),
    PurchaseBenefit("邮费减半", "邮费全部五折", Res.drawable.membership_benefit_truck),
    PurchaseBenefit("专属服务群", "专属福利，优先传达", Res.drawable.membership_benefit_users),
)

/**
 * The VIP upgrade page: a top bar above a scrolling list with the header card,
 * the purchase section and a bottom item.
 */
@Composable
fun FigmaVipUpgradeContent(
    user: User?,
    level: Int,
    beibi: Int,
    experience: Int,
    experienceTotal: Int,
    price: String,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    onPay: () -> Unit,
    onAgreement: () -> Unit,
) {
    // The background fills the whole screen, so the page colour also shows below the list when the
    // content is shorter than the screen.
    val pageRoot = Modifier.fillMaxSize().background(MembershipPageBg)
    Column(pageRoot, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The top bar sits outside the LazyColumn, so it stays in place while the list scrolls.
        MembershipTopBar(title = "VIP权益", onBack = onBack, onHelp = onHelp)
        // The list content is rebuilt only when the data it captures changes.
        val listContent: LazyListScope.() -> Unit = remember(user, level, beibi, experience, experienceTotal, price, onPay, onAgreement) {
            {
                item {
                    // The background comes before the padding in the modifier chain, so the
                    // gradient also covers the bottom section padding under the card.
                    Box(Modifier.fillMaxWidth().background(MembershipHeader).padding(bottom = AppSpacing.section), contentAlignment = Alignment.TopStart) {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Spacer(Modifier.height(AppSpacing.medium))
                            MembershipIdentityCard(user?.nickname.orEmpty(), user?.avatarUrl, level, beibi, experience, experienceTotal, false)
                        }
                    }
                }
                item {
                    vipUpgradeItem(price, onPay, onAgreement)
                }
                item {
                    // The trailing gap is page spacing plus medium spacing twice.
                    Spacer(Modifier.height(AppSpacing.pageVertical + AppSpacing.medium + AppSpacing.medium))
                }
            }
        }
        // weight(1f) gives the list exactly the height left under the top bar, so it scrolls
        // inside that space.
        LazyColumn(
            modifier = Modifier.weight(1f),
            content = listContent,
        )
    }
}

// VIP upgrade list item: benefit section, package price and purchase actions.
@Composable
private fun LazyItemScope.vipUpgradeItem(
    price: String,
    onPurchaseClick: () -> Unit,
    onAgreementClick: () -> Unit
) {
    // Clip comes before background so the fill takes the bottom-sheet shape, and padding comes
    // after so content is inset without shrinking the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.bottomSheet)
            .background(MembershipPageBg)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        horizontalAlignment = Alignment.Start
    ) {
        MembershipSectionTitle("VIP尊享权益")
        Column(
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            // One row per benefit, in list order; an empty list leaves an empty column that still
            // takes a gap in the outer spacing.
            purchaseBenefits.forEach { benefit -> PurchaseBenefitRow(benefit) }
        }
        MembershipSectionTitle("尊享超值套餐")
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment sets the small unit text against the base of the large price, and
            // the unit's bottom padding lifts it slightly off that edge.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start
            ) {
                // The price is shown as passed, with no formatting, so "365" renders as 365元/年.
                Text(
                    text = price,
                    color = Color(0xFFAA7C11),
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.largeAmount
                )
                Text(
                    text = "元/年",
                    color = MembershipText,
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.sectionTitle,
                    modifier = Modifier.padding(bottom = AppSpacing.tiny)
                )
            }
            // A fixed literal, so it does not follow changes to the passed price.
            Text(
                text = "原价 ¥540/年",
                color = MembershipSub,
                style = AppTypography.hint,
                textDecoration = TextDecoration.LineThrough
            )
        }

        // Purchase and agreement handling happen in the callbacks, outside this item.
        AppSubmitButton(text = "立即开通VIP", onClick = onPurchaseClick)

        AgreementText(onAgreementClick)
    }
}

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
                    MembershipIdentityCard(user?.nickname.orEmpty(), user?.avatarUrl, user?.level ?: 0, user?.integral ?: 0, user?.growthValue?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0, user?.nextLevelThreshold?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: 0, isActive)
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

// The help icon is only shown when a help action is supplied.
@Composable
private fun MembershipTopBar(
    title: String,
    onBack: () -> Unit,
    onHelp: (() -> Unit)?,
) {
    // The bar is 48 dp high, and its container is transparent rather than a solid color, while the
    // brush argument supplies the header background.
    AppTopBar(
        title,
        "membership",
        backgroundBrush = MembershipHeader,
        contentHeight = 48.dp,
        colors = AppTopBarDefaults.colors(
            containerColor = Color.Transparent,
            titleColor = Color.White,
            navigationIconColor = Color.White,
        ),
        onBack = onBack,
        rightContent = onHelp?.let {
            {
                // The white tint matches the bar's navigationIconColor, and the 20 dp icon calls the same
                // non-null onHelp when clicked.
                Image(
                    painter = painterResource(Res.drawable.figma_svip_help_vector),
                    contentDescription = "帮助",
                    modifier = Modifier.size(20.dp).membershipClickable(onHelp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        },
    )
}

// Membership identity card: avatar, nickname, level, beans, growth value and progress bar.
@Composable
private fun MembershipIdentityCard(
    nickname: String,
    avatarUrl: String?,
    level: Int,
    beibi: Int,
    experience: Int,
    experienceTotal: Int,
    active: Boolean,
) {
    // Fraction of the bar to fill. For example, 150 of 600 gives 0.25, while 900 of 600 gives 1.5
    // and is clamped to 1. A negative experience clamps to 0.
    val progress = if (experienceTotal > 0) {
        (experience.toFloat() / experienceTotal.toFloat()).coerceIn(0f, 1f)
    } else {
        // A zero or negative total skips the division, so the bar never gets NaN or Infinity as a
        // width fraction.
        0f
    }
    // With a positive total the label reads like "150/600". Otherwise only the raw experience
    // number is shown.
    val progressText = if (experienceTotal > 0) {
        "$experience/$experienceTotal"
    } else {
        "$experience"
    }

    // The outer Box stacks the badge on top of the card. Its horizontal padding insets both layers
    // by the same amount.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.tiny),
        contentAlignment = Alignment.TopStart,
    ) {
        // The shadow comes before the clip, so the shadow follows the large card shape and is not
        // cut off. The three-stop gradient is drawn inside the clipped shape, and the padding then
        // insets all card content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(AppElevation.floating, AppShapes.largeCard)
                .clip(AppShapes.largeCard)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFFAEDE5),
                            Color(0xFFF0D6CC),
                            Color(0xFFE5C7C2),
                        ),
                    ),
                )
                .padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 48dp circular avatar frame. It is clipped first so the image stays round, and
                // the gold border is drawn along the same circle.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(AppShapes.circle)
                        .border(AppBorders.strong, Color(0xFFD4A645), AppShapes.circle),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null user, a null URL or a blank URL all take this branch and show the
                    // bundled drawable instead of loading from the network.
                    if (avatarUrl.isNullOrBlank()) {
                        Image(
                            painter = painterResource(Res.drawable.figma_membership_card),
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Coil loads the remote avatar here. In this branch the URL has already
                        // passed the blank check.
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = "头像",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                Spacer(Modifier.width(AppSpacing.medium))
                // The fixed 140dp width bounds the name column. Within it, the nickname's
                // weight(1f) lets the level pill keep its natural size while a long nickname is
                // ellipsized to one line.
                Column(
                    modifier = Modifier.width(140.dp),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text(
                            text = nickname.displayLegacyNickname(),
                            modifier = Modifier.weight(1f),
                            color = MembershipBrown,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.sectionTitle,
                        )
                        Spacer(Modifier.width(AppSpacing.compact))
                        // Level pill: a rounded brown background padded around the label text from
                        // membershipLevelLabel.
                        Text(
                            text = membershipLevelLabel(level),
                            modifier = Modifier
                                .clip(AppShapes.card)
                                .background(MembershipBrown)
                                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                            color = Color(0xFFEFFFDB),
                            fontWeight = FontWeight.Bold,
                            style = AppTypography.assistLabel,
                        )
                    }
                    // Bean balance, formatted through formatCount.
                    Text(
                        text = "会员贝币: ${formatCount(beibi)}",
                        color = Color(0xFF8A5936),
                        fontWeight = FontWeight.Medium,
                        style = AppTypography.hint,
                    )
                }
            }

            Column(
                modifier = Modifier.zIndex(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
            ) {
                // The label shows the raw experience value, even when the bar is clamped to full.
                Text(
                    text = "成长值 $experience",
                    color = Color(0xFF8A5936),
                    fontWeight = FontWeight.Bold,
                    style = AppTypography.assistLabel,
                )
                // 6dp track in half-transparent white. The circular clip on the track also rounds
                // the fill drawn inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(AppShapes.circle)
                        .background(Color.White.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill's width is the clamped fraction of the track width. For example,
                    // 0.25 covers a quarter of the track, and 0 leaves only the track visible.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(6.dp)
                            .background(MembershipBrown),
                    )
                }
            }
        }

        // 128dp badge box pinned to the top-right of the outer Box and moved down 5dp. Because it
        // comes after the card column, it draws over the card's corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 0.dp, y = 5.dp)
                .size(128.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The accessibility text switches on active. The image itself is shifted up 20dp
            // inside its box, so its top can extend past the box.
            Image(
                painter = painterResource(Res.drawable.figma_membership_badge),
                contentDescription = if (active) "SVIP会员" else "VIP会员",
                modifier = Modifier
                    .fillMaxSize()
                    .offset(y = (-20).dp)
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // The badge is drawn first, then the gradient is drawn with DstIn, which
                        // keeps the badge's pixels scaled by the gradient's alpha. The offscreen
                        // compositing set just above makes that mask act only on the badge layer,
                        // not on the card already drawn beneath it.
                        drawContent()
                        // Fade the lower half of the badge out
                        drawRect(
                            brush = Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Black,
                                    0.5f to Color.Black,
                                    1f to Color.Transparent,
                                ),
                                startY = 0f,
                                endY = size.height,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    },
                contentScale = ContentScale.Crop,
            )
            // The fraction label is centred at the bottom of the badge box. It is declared after
            // the image and has zIndex 1, so it draws on top of the faded badge.
            Text(
                text = progressText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = MembershipProgressLabelBottomPadding)
                    .zIndex(1f),
                color = Color(0xFF8A5936),
                fontWeight = FontWeight.Bold,
                style = AppTypography.assistLabel,
            )
        }
    }
}

data class PurchaseOption(
    val id: String,
    val proName: String,
    val amount: Double,
    val subTitle: String
)

/**
 * PurchaseQaRow shows q above a.
 */
data class PurchaseQa(val q: String, val a: String)

@Composable
private fun MembershipSectionTitle(s: String) {
    // The title sits centred between two 40dp gold rules whose thickness comes from
    // AppBorders.divider; the horizontal padding on the text keeps the rules from touching it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(40.dp).height(AppBorders.divider).background(Color(0xFFCCA84A)))
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = AppSpacing.medium),
            color = MembershipText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
        Box(Modifier.width(40.dp).height(AppBorders.divider).background(Color(0xFFCCA84A)))
    }
}

@Composable
private fun PurchaseBenefitRow(benefit: PurchaseBenefit) {
    // Clip comes before background so the fill follows the largeCard corners, and padding comes
    // last so the content sits inside the border. The 64dp minimum height keeps a one-line entry
    // as tall as the icon row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .border(AppBorders.standard, Color(0xFFF2EFE9), AppShapes.largeCard)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the title and detail.
        Image(
            painter = painterResource(benefit.icon),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // With weight(1f) the text column takes all width left after the 40dp icon and spacer, so
        // long details wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed line heights of 17sp here and 14sp below keep the two lines tightly stacked
            // whatever the base styles set.
            Text(
                text = benefit.title,
                color = MembershipText,
                style = AppTypography.body.copy(fontWeight = FontWeight.Bold, lineHeight = 17.sp)
            )
            Text(
                text = benefit.detail,
                color = MembershipSub,
                style = AppTypography.hint.copy(lineHeight = 14.sp)
            )
        }
    }
}

@Composable
private fun PurchaseQaRow(qa: PurchaseQa) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .border(AppBorders.standard, Color(0xFFB9B9CA), AppShapes.card)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every entry gets the same 32dp tinted badge holding a bullet, whatever the question.
        Box(Modifier.size(32.dp).clip(AppShapes.input).background(AppColors.surfaceMuted), contentAlignment = Alignment.Center) {
            Text(text = "•", color = MembershipText, fontSize = 12.sp)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)
        ) {
            // The question is drawn at 14sp in grey and the answer in the default body style and
            // primary colour, so the answer carries more weight.
            Text(text = qa.q, color = MembershipSub, style = AppTypography.body.copy(fontSize = 14.sp))
            Text(text = qa.a, color = MembershipText, style = AppTypography.body)
        }
    }
}

@Composable
private fun RenewPlan(
    title: String,
    price: String,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    // Border colour: selected, then enabled, then disabled
    val border = if (selected) {
        Color(0xFFD8A727)
    } else if (enabled) {
        Color(0xFFE3DDD1)
    } else {
        Color(0xFFE5E5E5)
    }
    // A selected plan gets the stronger border width and a tinted fill. Clip runs before
    // background so the fill follows the card shape, and the border is drawn with that same shape.
    Column(
        modifier
            .clip(AppShapes.card)
            .background(if (selected) Color(0xFFFFF8E0) else Color.White)
            .border(if (selected) AppBorders.strong else AppBorders.standard, border, AppShapes.card)
            .padding(vertical = AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = if (enabled) MembershipText else Color(0xFFB8B8B8), fontWeight = FontWeight.Medium, style = AppTypography.hint)
        Text(price, color = if (enabled) Color(0xFFAA7C11) else Color(0xFFB8B8B8), fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
        // A disabled plan shows the "not yet open" label instead of the badge. Every enabled plan
        // shows the "recommended" badge, whether it is selected or not.
        if (!enabled) {
            Text("暂未开放", color = Color(0xFFAAAAAA), style = AppTypography.assistLabel)
        } else {
            Text(
                "推荐",
                modifier = Modifier.clip(AppShapes.circle).background(MembershipGold).padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro),
                color = MembershipBrown,
                style = AppTypography.assistLabel
            )
        }
    }
}

@Composable
private fun MembershipPrimaryButton(text: String, onClick: () -> Unit) {
    // heightIn sets only a 56 dp minimum, so larger text can make the button taller. Clipping
    // before background keeps the gold fill inside the pill shape.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(AppShapes.pill)
            .background(MembershipGold)
            .membershipClickable(onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = MembershipBrown, fontWeight = FontWeight.Bold, style = AppTypography.button)
    }
}

@Composable
private fun AgreementText(onAgreement: () -> Unit) {
    // Only the second text part receives onAgreement; the leading phrase gets no callback.
    AppAgreementRow(
        true,
        null,
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《SVIP会员服务协议》", onAgreement)
        )
    )
}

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
                        HtmlContent(html = content, color = MembershipSub)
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

@Composable
fun MembershipPaymentSheet(
    price: String,
    methods: List<MembershipPaymentMethod>,
    selected: MembershipPaymentMethod,
    isPaying: Boolean,
    onSelect: (MembershipPaymentMethod) -> Unit,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The 55% black scrim fills the screen, and a tap anywhere outside the sheet dismisses it
    // through onClose.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).membershipClickable(onClose)) {
        Column(
            // The empty click handler keeps taps on the sheet from reaching the scrim's close handler.
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(AppShapes.bottomSheet).background(AppColors.surface)
                .membershipClickable {}.navigationBarsPadding()
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = AppSpacing.section, top = AppSpacing.large, end = AppSpacing.section, bottom = AppSpacing.medium), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("选择支付方式", color = MembershipText, style = AppTypography.pageTitle, fontWeight = FontWeight.Bold)
                // A 32dp circular close target that calls the same onClose as the scrim.
                Box(modifier = Modifier.size(32.dp).clip(AppShapes.circle).background(AppColors.surfaceMuted).membershipClickable(onClose), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(Res.drawable.figma_membership_close_vector), contentDescription = "关闭", modifier = Modifier.size(16.dp))
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.section, vertical = AppSpacing.large),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("支付金额", color = Color(0xFF8A8A8F), style = AppTypography.body)
                Row(verticalAlignment = Alignment.Bottom) {
                    // Both texts sit in a bottom-aligned row, and the bottom padding lifts the
                    // smaller symbol relative to the larger amount.
                    Text("¥", color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.largeSymbol, modifier = Modifier.padding(bottom = AppSpacing.tiny))
                    Text(price.asMoneyAmount(), color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.largeAmount)
                }
            }
            // Rows appear in the order of methods. If methods is empty, the sheet shows no rows
            // but still shows the confirm button.
            methods.forEach { method ->
                PaymentMethodRow(
                    Res.drawable.figma_membership_alipay,
                    when (method) {
                        MembershipPaymentMethod.ALIPAY -> "支付宝"
                        MembershipPaymentMethod.YIKE_ALIPAY -> "易科支付宝"
                        MembershipPaymentMethod.YIKE_WECHAT -> "易科微信"
                    },
                    selected == method,
                    { onSelect(method) }
                )
            }
            Box(modifier = Modifier.fillMaxWidth().padding(start = AppSpacing.large, top = AppSpacing.section, end = AppSpacing.large, bottom = AppSpacing.medium)) {
                // While isPaying is true, the label switches and the click is ignored, so repeated
                // taps never start a second payment.
                MembershipPrimaryButton(if (isPaying) "正在调起支付…" else "确认支付") {
                    if (!isPaying) onConfirm()
                }
            }
        }
    }
}

@Composable
private fun PaymentMethodRow(resource: DrawableResource, title: String, checked: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Clickable is applied before padding, so the whole row, padding included, takes taps. The
        // 68dp minimum height keeps the tap area tall.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 68.dp).membershipClickable(onClick).padding(horizontal = AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(resource), title, Modifier.size(36.dp))
            Spacer(Modifier.width(AppSpacing.medium))
            // Weight 1f lets the title take all the leftover width, which pushes the indicator to
            // the far right.
            Text(title, color = MembershipText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // When checked, border and background are both gold, so the circle looks filled;
            // unchecked, it is a grey outline over transparent.
            Box(
                Modifier.size(22.dp).clip(AppShapes.circle).border(AppBorders.strong, if (checked) MembershipGold else Color(0xFFD0C9BC), AppShapes.circle)
                    .background(if (checked) MembershipGold else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is composed only when checked, and it has no content description
                // because the title already labels the row.
                if (checked) Image(
                    painterResource(Res.drawable.figma_membership_check_vector),
                    null,
                    Modifier.size(10.dp),
                    colorFilter = ColorFilter.tint(MembershipBrown),
                )
            }
        }
        // The divider sits under every row, including the last, because each row draws its own.
        Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0xFFF2EFE9)))
    }
}

// Clickable without a ripple indication.
@Composable private fun Modifier.membershipClickable(onClick: () -> Unit): Modifier {
    // Remembering the source keeps the same interaction source across recompositions at this call
    // site.
    val source = remember { MutableInteractionSource() }
    return clickable(interactionSource = source, indication = null, onClick = onClick)
}

// Groups the digits in threes from the right, separated by commas.
private fun formatCount(value: Int) = value.toString().reversed().chunked(3).joinToString(",").reversed()

// Formats with two decimals; unparsable or negative amounts become 0.00.
private fun String.asMoneyAmount(): String {
    // Scales to whole cents and rounds, so "9.999" gives 999.9, which becomes 1000 cents, and
    // "abc" gives 0.
    val cents = ((this.toDoubleOrNull() ?: 0.0) * 100).roundToInt().coerceAtLeast(0)
    // Splits the cents into units and a two-digit remainder, so 1005 becomes "10.05".
    return "${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
}

/**
 * The member detail page: the identity card and the current level's benefit on the dark header,
 * the tasks that earn growth value and beibi, and the benefits of every level. A task that is not
 * done yet hands its title to onTask; the help icon and the "权益说明" link open the benefits
 * agreement.
 */
@Composable
fun FigmaVipDetailContent(
    nickname: String,
    level: Int,
    beibi: Int,
    experience: Int,
    experienceTotal: Int,
    avatarUrl: String?,
    currentBenefit: CurrentVipLevelBenefit?,
    profileCompleted: Boolean,
    signedToday: Boolean,
    levelBenefits: List<VipLevelBenefit>,
    levelBenefitsLoading: Boolean,
    levelBenefitsError: String?,
    onBack: () -> Unit,
    onOpenBenefits: () -> Unit,
    onRetry: () -> Unit,
    onTask: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().background(MembershipPageBg)) {
        MembershipTopBar("等级权益", onBack, onOpenBenefits)
        LazyColumn(modifier = Modifier.weight(1f)) {
            item {
                Column(modifier = Modifier.fillMaxWidth().background(MembershipHeader).padding(bottom = AppSpacing.section)) {
                    Spacer(Modifier.height(AppSpacing.medium))
                    MembershipIdentityCard(nickname, avatarUrl, level, beibi, experience, experienceTotal, false)
                    if (currentBenefit != null) {
                        Text(
                            text = "当前等级：卖料加价 ¥${currentBenefit.sellBenefit}/克 · 折扣 ${currentBenefit.discount}折",
                            modifier = Modifier.padding(start = AppSpacing.section, top = AppSpacing.small),
                            color = Color(0xFFE8D8C4),
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            item { MembershipSectionTitle("成长任务") }
            membershipTasks.forEach { task ->
                item {
                    val doneLabel = membershipTaskCompletedLabel(task.title, profileCompleted, signedToday)
                    Row(
                        modifier = Modifier.fillMaxWidth().membershipClickable { if (doneLabel == null) onTask(task.title) }
                            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(painterResource(task.icon), null, Modifier.size(40.dp))
                        Spacer(Modifier.width(AppSpacing.medium))
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
                            Text(task.title, color = MembershipText, fontWeight = FontWeight.Bold, style = AppTypography.body)
                            Text(task.reward, color = MembershipSub, style = AppTypography.hint)
                        }
                        Text(
                            text = doneLabel ?: "去完成",
                            modifier = Modifier.clip(AppShapes.pill).background(if (doneLabel == null) MembershipGold else AppColors.surfaceMuted)
                                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny),
                            color = MembershipBrown,
                            style = AppTypography.assistLabel,
                        )
                    }
                }
            }
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.section), horizontalAlignment = Alignment.CenterHorizontally) {
                    MembershipSectionTitle("等级权益")
                    Text("权益说明", color = AppColors.agreementLink, style = AppTypography.agreementLink, modifier = Modifier.membershipClickable(onOpenBenefits))
                }
            }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(AppSpacing.large),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                ) {
                    when {
                        levelBenefitsLoading && levelBenefits.isEmpty() -> Text("加载中…", color = MembershipSub, style = AppTypography.body)
                        levelBenefitsError != null -> {
                            Text(levelBenefitsError, color = MembershipSub, style = AppTypography.body)
                            Text("重新加载", color = AppColors.agreementLink, style = AppTypography.agreementLink, modifier = Modifier.membershipClickable(onRetry))
                        }
                        // Each group of levels is one card; a level per line.
                        else -> vipLevelBenefitGroups(levelBenefits).forEach { group ->
                            Column(
                                modifier = Modifier.fillMaxWidth().clip(AppShapes.largeCard).background(AppColors.surface).padding(AppSpacing.medium),
                                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                            ) {
                                group.forEach { benefit ->
                                    Text(
                                        text = "${membershipLevelLabel(benefit.level)}  成长值 ${benefit.growthValue}  买料优惠 ¥${benefit.buyBenefit}/克  卖料加价 ¥${benefit.sellBenefit}/克  折扣 ${benefit.discount}折",
                                        color = if (benefit.level == level) MembershipBrown else MembershipText,
                                        fontWeight = if (benefit.level == level) FontWeight.Bold else FontWeight.Normal,
                                        style = AppTypography.hint,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(AppSpacing.section)) }
        }
    }
}
