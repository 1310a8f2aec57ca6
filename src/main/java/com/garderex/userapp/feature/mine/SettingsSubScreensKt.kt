/*
 * Draws a reusable labelled form row for settings sub-screens: a card-styled row with a bold
 * fixed-width label on the left and caller-supplied content filling the remaining width. Two
 * file-level colours set the card fill and the label text.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Hard-coded white, so the card fill does not follow any theme colour.
 */
private val CardBg = Color.White

// A labelled row on a rounded card: fixed-width single-line label, content slot filling the rest.
@Composable
internal fun FormRow(
    label: String,
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the white fill takes the card's rounded shape, and padding
    // comes last so it only insets the children. The height is a minimum, so taller content makes
    // the row grow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(AppShapes.card)
            .background(CardBg)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because the label cannot wrap and is held at 120 dp, every row's content starts at the
        // same horizontal offset.
        Text(
            text = label,
            style = AppTypography.sectionTitle,
            color = TextDark,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.width(120.dp),
        )
        // A weight of 1 gives this box all the width left after the label and padding.
        Box(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}
