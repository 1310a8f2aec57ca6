/*
 * Draws a tappable address card. The card has a weighted text column and a fixed 20dp chevron
 * image beside it, and an optional ribbon below. The text column shows either a placeholder
 * prompt, or the address detail above a line with the name and phone. The whole card forwards taps
 * to onClick through noRippleClickable. The isBeiMall flag sets both the row's minimum height and
 * the AddressRibbon that is drawn when showLineImage is true. Colours come from the theme aliases
 * declared at the top of the file.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

private val Gold = AppColors.actionGold
/**
 * This alias is internal rather than private like its neighbours, so other files in the module can
 * refer to it.
 */
internal val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary

/**
 * The output is chosen only by which strings are blank. If both detail and name are blank, only
 * the bold prompt is shown. If detail is "A" and name is blank, "A" is shown and nothing else,
 * with no phone and no tag.
 */
@Composable
private fun AddressCard(
    name: String,
    phone: String,
    detail: String,
    isDefault: Boolean,
    onClick: () -> Unit,
    showLineImage: Boolean,
    isBeiMall: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row's minimum height is 73dp when isBeiMall is true and 70dp otherwise. heightIn
        // comes before padding, so that minimum includes the padding. Taller text still grows the
        // row past it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isBeiMall) 73.dp else 70.dp)
                .padding(
                    start = AppSpacing.large,
                    top = AppSpacing.large,
                    end = AppSpacing.large,
                    bottom = AppSpacing.medium,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the width left over after the spacer and the chevron.
            // Long text is therefore what gets squeezed, not the icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (detail.isBlank() && name.isBlank()) {
                    Text(
                        text = "设置收货地址",
                        color = TextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // If detail is blank but name is not, the prompt still fills this first
                        // line, and the name and phone follow below it. Text is cut to one line
                        // with an ellipsis.
                        Text(
                            text = if (detail.isBlank()) "设置收货地址" else detail,
                            modifier = Modifier.weight(1f),
                            color = TextDark,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.sectionTitle,
                        )
                    }
                    // The whole second line depends only on name. A phone number with a blank name
                    // is never shown, even when it is set.
                    if (!name.isBlank()) {
                        Spacer(Modifier.height(AppSpacing.small))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The default tag can only appear when name is non-blank, because it
                            // is nested inside that check. Its trailing spacer is added only
                            // together with the tag.
                            if (isDefault) {
                                Box(
                                    modifier = Modifier
                                        .clip(AppShapes.tag)
                                        .background(Gold)
                                        .padding(
                                            horizontal = AppSpacing.compact,
                                            vertical = AppSpacing.micro,
                                        ),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    Text(
                                        text = "默认",
                                        color = TextDark,
                                        fontWeight = FontWeight.Bold,
                                        style = AppTypography.assistLabel,
                                    )
                                }
                                Spacer(Modifier.width(AppSpacing.small))
                            }
                            Text(
                                text = name,
                                color = TextGray,
                                lineHeight = AppTypography.hint.lineHeight,
                                style = AppTypography.hint,
                            )
                            // There is a fixed large gap between the name and the phone. This row
                            // has no weights, so both texts keep their natural width.
                            Spacer(Modifier.width(AppSpacing.large))
                            Text(
                                text = phone,
                                color = TextGray,
                                lineHeight = AppTypography.hint.lineHeight,
                                style = AppTypography.hint,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.width(AppSpacing.medium))
            // A null contentDescription keeps the chevron out of accessibility announcements. Its
            // fixed 20dp size does not change with the content.
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
        // The ribbon is placed outside the padded Row, so none of the row's start, end or bottom
        // padding applies to it.
        if (showLineImage) {
            AddressRibbon(
                isBeiMall = isBeiMall
            )
        }
    }
}
