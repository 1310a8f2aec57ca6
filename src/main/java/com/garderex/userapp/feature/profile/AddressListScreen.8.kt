/*
 * Builds the rows of an address form: a labelled single-line text entry and a tappable region
 * picker row. Both rows share an 80dp label column and a 49dp minimum height so they line up in a
 * list, and both take their colors from the theme values declared above. The caller owns the text
 * value, passes it in and receives every edit through onValueChange. The region row only displays
 * its string and reports taps through onClick.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

private val Gold = AppColors.actionGold
private val TextHint = AppColors.textHint
/**
 * Internal, unlike the two private colors above, so code elsewhere in the module can use it.
 */
internal val TextDark = AppColors.textPrimary

@Composable
private fun AddressInputRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is not applied to this Row; it goes on the text field instead.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 49.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.width(80.dp), color = TextDark, style = AppTypography.body)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.weight(1f),
            textStyle = AppTypography.body.copy(color = TextDark, textAlign = TextAlign.End),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            cursorBrush = SolidColor(Gold),
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder is drawn only while value is empty and sits behind the inner
                    // field in the same end-aligned Box, so both stay right-aligned; one typed
                    // character hides it.
                    if (value.isEmpty()) Text(placeholder, color = TextHint, style = AppTypography.body, lineHeight = AppTypography.body.lineHeight)
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun AddressRegionRow(region: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 49.dp)
            .testTag("address_region_row")
            .noRippleClickable(onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("所在地区", modifier = Modifier.width(80.dp), color = TextDark, style = AppTypography.body)
        // The weighted Spacer pushes the region text and chevron to the row's right edge.
        Spacer(Modifier.weight(1f))
        // Blank also covers whitespace-only input, so a region of "  " still shows the hint text
        // in the hint color.
        val hasRegion = region.isNotBlank()
        Text(
            text = region.ifBlank { "省，市，区" },
            color = if (hasRegion) TextDark else TextHint,
            maxLines = 1,
            style = AppTypography.body
        )
        Spacer(Modifier.width(AppSpacing.tiny))
        // A null contentDescription leaves the chevron out of accessibility descriptions.
        Image(
            painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}
