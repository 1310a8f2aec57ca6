/*
 * Builds the VIP upgrade screen in Compose as a top bar fixed above a lazy list. The list's three
 * items are a dark gradient header holding the identity card, the purchase section, and a trailing
 * spacer. User data, price and the pay and agreement callbacks pass straight into those items. The
 * list-building lambda is remembered and keyed on every value it captures, so a change to any of
 * them gives the list fresh content.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.User
import userapp.shared.generated.resources.Res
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
                            MembershipIdentityCard(user, level, beibi, experience, experienceTotal, false)
                        }
                    }
                }
                item {
                    // Here this is the LazyItemScope of the surrounding item, passed on as the
                    // last argument.
                    MembershipPurchaseItem(onPay, onAgreement, price, this)
                }
                item {
                    // The trailing gap is page spacing plus medium spacing twice.
                    Spacer(Modifier.height(AppSpacing.page + AppSpacing.medium + AppSpacing.medium))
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
