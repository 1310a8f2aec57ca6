/*
 * Draws the ranking header: a gradient panel holding a three-column podium and a glowing title
 * banner beneath it. The caller passes the ranked users, best first, and a click callback. Only
 * indexes 0 to 2 are read, and each is handed to PodiumItem along with its rank, colour, height
 * and test tag. The columns are laid out in the order 2, 1, 3, so first place stands in the
 * middle. Colours and text style come from the private values below and the AppColors theme.
 */
package com.garderex.userapp.feature.ranking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.BlurredEdgeTreatment
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing

/**
 * Gradient runs top to bottom from the strongest scrim down to the faintest, so the podium fades
 * out into the list below it.
 */
private val RankingPodiumBrush = Brush.verticalGradient(
    colors = listOf(
        AppColors.scrimStrong,
        AppColors.scrim,
        Color(0x33181E37),
        AppColors.scrimFaint,
    ),
)

// Podium with the top three users (second, first, third from left to right) and a title banner below.
@Composable
fun RankingPodium(topThree: List<RankingUser>, onUserClick: (RankingUser) -> Unit) {
    // The 255.dp minimum height keeps the header the same size even when topThree is empty.
    // background comes before padding in the chain, so the gradient also fills the padded margins.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 255.dp)
            .testTag("ranking_podium")
            .background(RankingPodiumBrush)
            .padding(start = AppSpacing.large, top = AppSpacing.large, end = AppSpacing.large, bottom = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bottom alignment keeps the podium bases level, so the taller first-place column rises
        // above the other two. The three 110.dp columns plus two 10.dp gaps take 350.dp, and the
        // Row centres that group.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 170.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom,
        ) {
            // getOrNull stops a short list from throwing. With only one user, the second and third
            // slots receive null.
            PodiumItem(
                user = topThree.getOrNull(1),
                rank = 2,
                color = Color(0xFFD1D6E0),
                height = 60.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 130.dp)
                    .testTag("ranking_top_2"),
                onUserClick = onUserClick,
            )
            // First place is 12.dp taller than the side columns, both in height (72 against 60)
            // and in minimum height (142 against 130).
            PodiumItem(
                user = topThree.getOrNull(0),
                rank = 1,
                color = RankingGold,
                height = 72.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 142.dp)
                    .testTag("ranking_top_1"),
                onUserClick = onUserClick,
            )
            // Third place uses the same size as second place, so only the colour and the test tag
            // tell them apart.
            PodiumItem(
                user = topThree.getOrNull(2),
                rank = 3,
                color = Color(0xFFCD7F32),
                height = 60.dp,
                modifier = Modifier
                    .width(110.dp)
                    .heightIn(min = 130.dp)
                    .testTag("ranking_top_3"),
                onUserClick = onUserClick,
            )
        }

        // The banner has a fixed 340.dp by 29.dp size. Its children are stacked, and the glow is
        // declared first so it is drawn behind the pill.
        Box(
            modifier = Modifier
                .width(340.dp)
                .height(29.dp),
        ) {
            // Blurred glow underneath the banner
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 8.dp)
                    .width(300.dp)
                    .height(10.dp)
                    .blur(radius = 16.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                    .background(Color(0x33FFD032), AppShapes.pill),
            )
            // shadow is applied before clip so the shadow is not cut off by the pill shape.
            // background and border use the same pill shape, so their edges line up.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .shadow(
                        elevation = AppElevation.floating,
                        shape = AppShapes.pill,
                        ambientColor = Color(0x33FFD032),
                        spotColor = Color(0x33FFD032),
                    )
                    .clip(AppShapes.pill)
                    .background(Color.White.copy(alpha = 0.08f))
                    .border(AppBorders.standard, Color.White.copy(alpha = 0.15f), AppShapes.pill),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A diamond sits on each side of the title, and the Row spaces them evenly
                    // with tiny gaps.
                    RankingDiamond()
                    // maxLines = 1 keeps the title on a single line inside the 29.dp banner
                    // height.
                    Text(
                        text = "\u6c34\u8d1d\u642c\u8fd0\u5de5\u5c0a\u4eab\u6392\u884c\u699c",
                        color = RankingDeepGold,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        style = PodiumSecondaryStyle,
                    )
                    RankingDiamond()
                }
            }
        }
    }
}

/**
 * These private aliases tie the podium gold and the title gold to theme colours.
 */
private val RankingGold = AppColors.actionGold
private val RankingDeepGold = AppColors.textGold
/**
 * 10.sp text with an 18.sp line height fits inside the 29.dp banner.
 */
private val PodiumSecondaryStyle = TextStyle(fontSize = 10.sp, lineHeight = 18.sp, letterSpacing = 0.3.sp)
