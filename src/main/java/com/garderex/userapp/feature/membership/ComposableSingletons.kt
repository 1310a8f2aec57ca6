/*
 * Holds prebuilt composable lambdas that fill lazy-list item slots in the membership screens.
 * Because they live in an object, each lambda is created once on first access and reused instead
 * of being rebuilt for every list. One builds the SVIP privilege heading from two decorative line
 * images around a bold title on a clipped, tinted panel. The other two are identical bottom
 * spacers that reserve room for the navigation bar. Each lambda has a LazyItemScope receiver, so
 * it can only run inside a lazy list item.
 */
package com.garderex.userapp.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.svip_left_line
import userapp.shared.generated.resources.svip_right_line

/**
 * Kotlin object, so every val below is a single shared instance that is created lazily on first
 * access.
 */
internal object ComposableSingletons {
    object MembershipScreenKt {
        /**
         * SVIP 权益标题栏：左右横线夹标题，居中显示
         */
        internal val privilegeTitleItem: @Composable LazyItemScope.() -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.bottomSheet)
                    .background(LegacyBenefitBg)
                    .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small)
            ) {
                // heightIn keeps the row at least 40 dp tall even when the title is shorter, and
                // Arrangement.Center groups line, title and line in the middle.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This line is decorative, so contentDescription is null and accessibility
                    // services skip it; its 46 by 3 dp size matches the right line.
                    Image(
                        painter = painterResource(Res.drawable.svip_left_line),
                        contentDescription = null,
                        modifier = Modifier.size(46.dp, 3.dp)
                    )
                    // The explicit Bold weight overrides any weight set by sectionTitle, and the
                    // horizontal padding keeps the title apart from both lines.
                    Text(
                        text = "SVIP\u5c0a\u4eab\u6743\u76ca",
                        modifier = Modifier.padding(horizontal = AppSpacing.small),
                        color = LegacyTextDark,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.sectionTitle
                    )
                    // Mirrors the left line at the same size, so the title stays centred between
                    // two equal lines.
                    Image(
                        painter = painterResource(Res.drawable.svip_right_line),
                        contentDescription = null,
                        modifier = Modifier.size(46.dp, 3.dp)
                    )
                }
            }
        }
    }
    object FigmaMembershipPurchaseContentKt {
        /**
         * navigationBarsPadding comes before height, so the spacer's total height is the
         * navigation bar inset plus AppSpacing.medium.
         */
        internal val firstBottomSpacer: @Composable LazyItemScope.() -> Unit = {
            // 底部留白，包含导航栏安全区
            Spacer(
                modifier = Modifier
                    .navigationBarsPadding()
                    .height(AppSpacing.medium)
            )
        }

        /**
         * The content is identical to firstBottomSpacer but the instance is separate, so editing
         * one leaves the other unchanged.
         */
        internal val secondBottomSpacer: @Composable LazyItemScope.() -> Unit = {
            // 底部留白，包含导航栏安全区
            Spacer(
                modifier = Modifier
                    .navigationBarsPadding()
                    .height(AppSpacing.medium)
            )
        }
    }
}
