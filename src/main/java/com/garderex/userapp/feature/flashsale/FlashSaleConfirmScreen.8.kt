/*
 * Builds two private pieces for a flash-sale confirmation layout: a full-width tappable row that
 * pairs a label with a right-aligned single-line value and a trailing arrow, and a multi-line
 * remark field on a grey rounded background. Both are stateless: the caller holds the value and
 * gets taps or edits back through callbacks, so nothing changes on screen until the caller passes
 * in a new value. The file-level colors keep row labels and typed remark text in the same dark
 * shade.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.row_arrow

/**
 * Dark shade shared by row labels and the remark field's typed text.
 */
private val TextDark = Color(0xFF282828)

private val TextHint = AppColors.textHint

// Tappable label/value row ending in an arrow icon.
@Composable
private fun ActionRow(label: String, value: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the vertical padding is inside the tap target, so
    // taps just above or below the text still fire onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = AppSpacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = TextDark,
            fontWeight = FontWeight.Medium,
            style = AppTypography.body,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the value all the width left after the label, spacers and arrow. A long
        // value is cut with an ellipsis instead of pushing the arrow off the row, and
        // TextAlign.End keeps a short value next to the arrow.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TextHint,
            style = AppTypography.compactAction,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // The arrow is decorative, so its null contentDescription keeps it out of accessibility.
        Image(
            painter = painterResource(Res.drawable.row_arrow),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
    }
}

// Remark text field that shows a placeholder while the value is blank.
@Composable
private fun RemarkInput(value: String, onValueChange: (String) -> Unit) {
    // heightIn(min = 76.dp) keeps the empty field at least that tall and lets it grow as lines are
    // added.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = AppTypography.body.copy(color = TextDark, lineHeight = AppTypography.proportionalLineHeight),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(AppShapes.input)
                    .background(Color(0xFFF9F9F9))
                    .padding(AppSpacing.small),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn before inner, so the cursor and typed text sit on top
                // of it. Since isBlank is used, the placeholder also shows when the value is only
                // spaces.
                if (value.isBlank()) Text("请添加备注（150字以内）", style = AppTypography.body, color = AppColors.textDisabled)
                // The field's editable text and cursor appear only where inner() is called.
                inner()
            }
        },
    )
}
