/*
 * Draws the top of the group-buy list screen as a Compose header: a title row with a limited-join
 * tag and an order link, a mascot picture laid over the row's right side, and a card holding a
 * two-way tab switch. The header has no state of its own. It reads only `state.activityTab` to
 * decide which tab looks selected. Taps go out two ways: a tab sends `SelectActivityTab` with its
 * key through `send`, and the order link calls `onOrders` directly. Every text shares one
 * line-height style, so the text boxes line up.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_buy_mascot

/**
 * Center alignment with Trim.None keeps the full line height above the first line and below the
 * last, so each text box is exactly as tall as its lineHeight.
 */
private val groupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

// Top header of the group-buy list: the title row with its order link, the mascot picture,
// and the ongoing or history tab switch.
@Composable
fun GroupBuyActivityHeader(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onOrders: () -> Unit,
) {
    // Stacks three parts from top to bottom: the title-and-mascot area, the tab card, and a
    // trailing gap.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Box overlays the title column and the mascot. The 94dp minimum height leaves room
        // for the 87.5dp mascot anchored at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 94.dp)
                .padding(horizontal = 12.5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 122dp end padding keeps the title row clear of the mascot. The mascot is 127dp
            // wide and is shifted 5dp right into the 12.5dp side padding, so it covers the last
            // 127 − 5 = 122dp of the content width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 9.5.dp, end = 122.dp, bottom = 6.25.dp),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                // With a 46dp minimum height and bottom alignment, the title, tag and order link
                // sit on the lower edge of the row, close to the mascot's base.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .wrapContentHeight(Alignment.Bottom),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = "团购",
                        color = Color(0xFF2B2924),
                        maxLines = 1,
                        softWrap = false,
                        style = AppTypography.pageTitle.copy(
                            fontSize = 18.75.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.25.sp,
                            lineHeightStyle = groupBuyListLineHeight,
                        ),
                    )
                    // The title and the order link have no weight, so they are measured first at
                    // full width. This tag group gets only the leftover space. With fill = false
                    // it never grows past its content; it only shrinks.
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 4dp filled dot drawn in the same color as the tag text.
                        Box(
                            modifier = Modifier
                                .size(4.dp)
                                .background(Color(0xFF715A18), AppShapes.circle),
                        )
                        // The second weight lets the text give up width after the dot takes its
                        // 4dp, so on a narrow screen the label ellipsizes and the dot stays
                        // visible.
                        Text(
                            text = "限量参团",
                            color = Color(0xFF715A18),
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            style = AppTypography.hint.copy(
                                lineHeight = 16.75.sp,
                                lineHeightStyle = groupBuyListLineHeight,
                            ),
                        )
                    }
                    // Only the text's own bounds respond to taps. The tap calls onOrders directly
                    // and does not go through send.
                    Text(
                        text = "团购订单 ›",
                        color = Color(0xFF5E4A12),
                        fontWeight = FontWeight.SemiBold,
                        style = AppTypography.hint.copy(
                            fontSize = 11.5.sp,
                            lineHeight = 15.5.sp,
                            lineHeightStyle = groupBuyListLineHeight,
                        ),
                        modifier = Modifier.clickable(onClick = onOrders),
                    )
                }
            }
            // A null contentDescription marks the picture as decorative for accessibility. It is
            // pinned to the bottom end and pushed 5dp right into the Box's padding.
            Image(
                painter = painterResource(Res.drawable.group_buy_mascot),
                contentDescription = null,
                modifier = Modifier
                    .width(127.dp)
                    .height(87.5.dp)
                    .align(Alignment.BottomEnd)
                    .offset(x = 5.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Modifier order matters here. The shadow comes before clip so it draws outside the
        // rounded card. The border is painted over the background. padding(hairline) then insets
        // the content by the border width, so the inner content cannot cover the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.5.dp)
                .shadow(
                    elevation = AppElevation.low,
                    shape = AppShapes.card,
                    ambientColor = Color(0xFF49390F).copy(alpha = 0.08f),
                    spotColor = Color(0xFF49390F).copy(alpha = 0.08f),
                )
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .border(
                    width = AppBorders.hairline,
                    color = Color(0xFFDFD2A1).copy(alpha = 0.62f),
                    shape = AppShapes.card,
                )
                .padding(AppBorders.hairline)
                .padding(horizontal = AppSpacing.medium)
                .padding(top = 7.dp, bottom = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The grey, rounded track of the segmented switch. The 2.5dp inset leaves a visible
            // rim around the selected pill.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(Color(0xFFF1F2F4))
                    .padding(2.5.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds a display label and a key. The key is compared with
                // state.activityTab and is also sent in the event. If activityTab holds any other
                // value, neither tab is highlighted.
                listOf("进行中" to "ONGOING", "历史团购" to "HISTORY").forEach { (label, tabKey) ->
                    val selected = state.activityTab == tabKey
                    // weight(1f) splits the track into equal halves. Only the selected tab gets
                    // elevation and a surface background, which makes it a raised pill. The other
                    // tab stays transparent over the grey track.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .shadow(
                                elevation = if (selected) AppElevation.low else AppElevation.none,
                                shape = AppShapes.tag,
                                ambientColor = Color(0xFF1F2329).copy(alpha = 0.08f),
                                spotColor = Color(0xFF1F2329).copy(alpha = 0.08f),
                            )
                            .clip(AppShapes.tag)
                            .background(if (selected) AppColors.surface else Color.Transparent)
                            .clickable { send(GroupBuyV1Event.SelectActivityTab(tabKey)) }
                            .padding(horizontal = AppSpacing.small, vertical = 6.5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Selection swaps both color and weight. The selected label is dark and
                        // SemiBold; the unselected label is grey and Normal.
                        Text(
                            text = label,
                            color = Color(if (selected) 0xFF242424 else 0xFF72767D),
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = AppTypography.body.copy(
                                fontSize = 13.5.sp,
                                lineHeight = 16.25.sp,
                                lineHeightStyle = groupBuyListLineHeight,
                            ),
                        )
                    }
                }
            }
        }
        // Fixed 5.5dp gap between the header and whatever the parent places below it.
        Spacer(modifier = Modifier.height(5.5.dp))
    }
}
