/*
 * Builds the join page in Compose as three stacked regions: a dark header with a title and three
 * slogan chips, a scrolling middle that lists the partnership offers and four advantage tiles, and
 * a footer with a consult button that stays below the scroll area. JoinUsScreen turns its slogan
 * strings and callbacks into Partnership values, and PartnershipSection renders each one. Each
 * section's button forwards taps to that item's own onClick. Every tap target goes through
 * noRippleClickable, so presses show no ripple. The only remembered state is the scroll position
 * and the interaction sources.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_join_arrow_vector
import userapp.shared.generated.resources.figma_join_check_vector
import userapp.shared.generated.resources.figma_join_code_vector
import userapp.shared.generated.resources.figma_join_crown_vector
import userapp.shared.generated.resources.figma_join_handshake_vector
import userapp.shared.generated.resources.figma_join_layers_vector
import userapp.shared.generated.resources.figma_join_message_vector
import userapp.shared.generated.resources.figma_join_phone_vector
import userapp.shared.generated.resources.figma_join_shield_vector
import userapp.shared.generated.resources.figma_join_users_vector
import userapp.shared.generated.resources.join_card_purchasing
import userapp.shared.generated.resources.join_creator_new
import userapp.shared.generated.resources.join_merchant_new
import userapp.shared.generated.resources.join_recommender_new

/**
 * These are page-private colours shared by all the composables below. JoinGold and JoinText reuse
 * theme tokens, while the rest are fixed literals that don't follow the theme.
 */
private val JoinPageBg = Color(0xFFFAF9F6)
private val JoinHero = Color(0xFF3D3020)
private val JoinGold = AppColors.actionGold
private val JoinText = AppColors.textPrimary
private val JoinBody = Color(0xFF666666)
private val JoinOrange = Color(0xFFE86E25)

@Composable
fun JoinUsScreen(
    onBack: () -> Unit = {},
    onOpenRecommender: () -> Unit = {},
    onOpenMerchantSettle: () -> Unit = {},
    purchasingSlogan: String = "",
    recommendSlogan: String = "",
    settleSlogan: String = "",
    onOpenPurchasing: () -> Unit = {},
    onOpenTalentApply: () -> Unit = {},
    onConsult: () -> Unit = {},
) {
    // Blank slogans fall back to the built-in descriptions.
    val partnerships = listOf(
        Partnership("推荐官", recommendSlogan.ifBlank { "推荐好友注册消费，轻松辅助推广获取高额金币佣金与持久分成，让影响力转化为真实回报。" }, listOf("零成本", "高回报", "长期收益"), "进入推荐官", Res.drawable.join_recommender_new, true, onOpenRecommender),
        Partnership("商家入驻", settleSlogan.ifBlank { "开放自主开店，触达海量高净值精准黄金买家，获得全方位平台流量倾斜与品牌赋能。" }, listOf("流量扶持", "品牌曝光", "专业服务"), "进入商家入驻", Res.drawable.join_merchant_new, false, onOpenMerchantSettle),
        Partnership("水贝达人", "成为平台认证达人，分享珠宝知识、发布鉴定视频或开启直播带货，打造独特的个人IP。", listOf("流量扶持", "带货分成", "品牌合作"), "申请入驻", Res.drawable.join_creator_new, true, onOpenTalentApply),
        Partnership("代购", purchasingSlogan.ifBlank { "为身边好友代购水贝黄金珠宝，按单获得代购佣金，收益明细随时可查。" }, listOf("按单分佣", "收益透明", "保证金保障"), "进入代购", Res.drawable.join_card_purchasing, false, onOpenPurchasing),
    )
    // The header and footer take their natural height, and the weighted middle column gets
    // whatever height is left between them.
    Column(Modifier.fillMaxSize().background(JoinPageBg)) {
        Column(Modifier.fillMaxWidth().background(JoinHero)) {
            // Color.Transparent is the first colour argument, so whatever the bar paints with it
            // leaves the enclosing JoinHero background visible.
            AppTopBar("加入我们", "join_us", onBack = onBack, colors = AppTopBarDefaults.colors(Color.Transparent, Color.White, Color.White))
            Column(Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large, vertical = AppSpacing.large)) {
                Text("加入我们", color = Color.White, style = AppTypography.keyData, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(AppSpacing.compact))
                Text("多种合作方式，共创黄金珠宝数字化新生态", color = Color.White.copy(alpha = 0.85f), style = AppTypography.body)
                Spacer(Modifier.height(AppSpacing.large))
                // SpaceBetween pushes the first and last slogans to the row's edges and centres
                // the middle one in the remaining gap.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    HeroSlogan(Res.drawable.figma_join_handshake_vector, "多元合作")
                    HeroSlogan(Res.drawable.figma_join_layers_vector, "资源共享")
                    HeroSlogan(Res.drawable.figma_join_crown_vector, "互利共赢")
                }
            }
        }
        // The order of modifiers matters here. weight(1f) limits the column to the leftover
        // height, and verticalScroll lets the content grow past it. Because background comes after
        // the scroll, it paints only the content and moves with it. If the content is shorter than
        // the viewport, JoinPageBg shows below it. Padding comes last, so it sits inside the
        // coloured area.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).background(AppColors.surface).padding(horizontal = AppSpacing.small)) {
            // The order of the list decides the display order, and the Boolean argument alternates
            // true, false, true, false, so the images switch sides from one section to the next.
            partnerships.forEachIndexed { index, item ->
                PartnershipSection(item)
                // A divider is drawn only between sections, never after the last one.
                if (index != partnerships.lastIndex) Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(Color(0x99E5E0D9)))
            }
            // This Spacer has its own background, so it acts as a full-width coloured band
            // separating the offers from the advantages block.
            Spacer(Modifier.height(AppSpacing.small).fillMaxWidth().background(Color(0xFFF2F0ED)))
            Text("为什么选择我们？", style = AppTypography.body, color = JoinText, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.large))
            // The four tiles are fixed at 78dp each, 312dp in total. SpaceEvenly splits the
            // remaining width into equal gaps around and between them.
            Row(Modifier.fillMaxWidth().padding(vertical = AppSpacing.large), horizontalArrangement = Arrangement.SpaceEvenly) {
                Advantage(Res.drawable.figma_join_users_vector, "海量用户", "精准流量支持")
                Advantage(Res.drawable.figma_join_check_vector, "专业服务", "全程贴心辅导")
                Advantage(Res.drawable.figma_join_code_vector, "技术支持", "稳定系统支持")
                Advantage(Res.drawable.figma_join_shield_vector, "收益保障", "清晰结算体系")
            }
        }
        // navigationBarsPadding comes after background, so the inset area under the system
        // navigation bar is filled with the surface colour. The content padding is applied inside
        // it.
        Row(Modifier.fillMaxWidth().background(AppColors.surface).navigationBarsPadding().padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium), verticalAlignment = Alignment.CenterVertically) {
            // The phone icon is the only image on the page with a content description, which is
            // the same text as the label beside it.
            Box(Modifier.size(36.dp).clip(AppShapes.circle).background(Color(0xFFFFF9E8)), contentAlignment = Alignment.Center) { Image(painterResource(Res.drawable.figma_join_phone_vector), "专属客服", Modifier.size(20.dp)) }
            Spacer(Modifier.width(AppSpacing.small))
            Column(Modifier.weight(1f)) { Text("专属客服", style = AppTypography.body, color = JoinText, fontWeight = FontWeight.Bold); Text("7×24小时在线服务", style = AppTypography.assistLabel, color = AppColors.textHint) }
            // Because clip comes before both background and the clickable, the fill and the tap
            // area both take the pill shape. Because padding comes after the clickable, the padded
            // margin also responds to taps.
            Row(Modifier.clip(AppShapes.pill).background(JoinGold).noRippleClickable(onConsult).padding(horizontal = AppSpacing.large, vertical = AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(Res.drawable.figma_join_message_vector), null, Modifier.size(14.dp))
                Spacer(Modifier.width(AppSpacing.tiny))
                Text("在线咨询", style = AppTypography.body, color = JoinText, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun HeroSlogan(icon: DrawableResource, text: String) = Row(verticalAlignment = Alignment.CenterVertically) {
    Image(painterResource(icon), null, Modifier.size(15.dp)); Spacer(Modifier.width(AppSpacing.micro)); Text(text, style = AppTypography.body, color = Color(0xFFF2E5CC), fontWeight = FontWeight.Bold)
}

@Composable
private fun PartnershipSection(item: Partnership) {
    // spacedBy(medium) spaces the title, the image-and-text row and the action button evenly. A
    // fixed outer padding surrounds the whole section.
    Column(Modifier.fillMaxWidth().padding(AppSpacing.large), verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)) {
        Text(item.title, style = AppTypography.sectionTitle, color = JoinText, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium), verticalAlignment = Alignment.CenterVertically) {
            // Only one of this branch and the matching one after the text column runs for a given
            // item, so the image appears exactly once, either before or after the text.
            if (item.imageAtStart) PartnershipImage(item)
            // weight(1f) gives the text column the row width that remains after the 90dp image and
            // the medium gap, so long descriptions wrap instead of pushing the image out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                Text(item.description, style = AppTypography.hint, color = JoinBody, lineHeight = AppTypography.hint.lineHeight)
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact), verticalAlignment = Alignment.Top) { item.tags.forEach { Text(it, style = AppTypography.assistLabel, color = JoinOrange, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(AppShapes.tag).background(Color(0xFFFFF0E0)).padding(horizontal = AppSpacing.compact, vertical = AppSpacing.hairline)) } }
            }
            if (!item.imageAtStart) PartnershipImage(item)
        }
        // heightIn sets only a 40dp minimum, so the button can grow if its label wraps. The whole
        // rounded box, not just the label, triggers item.onClick.
        Box(Modifier.fillMaxWidth().heightIn(min = 40.dp).clip(AppShapes.pill).background(JoinGold).noRippleClickable(item.onClick), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.action, style = AppTypography.body, color = JoinText, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(AppSpacing.compact))
                Image(painterResource(Res.drawable.figma_join_arrow_vector), null, Modifier.size(14.dp))
            }
        }
    }
}

/**
 * Crop scales the picture to fill the fixed 90 by 110 box and cuts off the overflow, so source
 * images with other proportions lose their edges rather than showing gaps. The title serves as the
 * content description.
 */
@Composable private fun PartnershipImage(item: Partnership) = Image(painterResource(item.image), item.title, Modifier.size(width = 90.dp, height = 110.dp).clip(AppShapes.image), contentScale = ContentScale.Crop)

@Composable
private fun Advantage(icon: DrawableResource, title: String, desc: String) = Column(Modifier.width(78.dp), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny), horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(40.dp).clip(AppShapes.card).background(Color(0xFFF2F0ED)), contentAlignment = Alignment.Center) { Image(painterResource(icon), null, Modifier.size(20.dp)) }
    Text(title, style = AppTypography.hint, color = JoinText)
    Text(desc, style = AppTypography.assistLabel, color = AppColors.textHint, textAlign = TextAlign.Center)
}

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return clickable(source, null, onClick = onClick)
}
