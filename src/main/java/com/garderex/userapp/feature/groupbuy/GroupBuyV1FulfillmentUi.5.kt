/*
 * Small Compose pieces for the group-buy fulfillment form: a required-field label, a selection
 * icon and a footer button. Only the footer button is public; it passes its settings straight to
 * the shared submit button.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active

// Field label followed by a red asterisk marking it as required.
@Composable
private fun GroupBuyRequiredLabel(label: String) {
    // Top alignment pins the asterisk to the label's first line if the label wraps.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, style = AppTypography.hint.copy(fontSize = 12.5.sp), color = Color(0xFF555555))
        Text("*", style = AppTypography.hint.copy(fontSize = 12.5.sp), color = Color(0xFFE9422F))
    }
}

/**
 * Radio-style indicator drawn at 15 dp; the same flag picks both the drawable and the
 * accessibility description, so they never disagree.
 */
@Composable
private fun GroupBuyFulfillmentSelector(selected: Boolean) {
    Image(
        painter = painterResource(if (selected) Res.drawable.group_select_active else Res.drawable.group_select),
        contentDescription = if (selected) "已选择" else "未选择",
        modifier = Modifier.size(15.dp),
    )
}

@Composable
fun GroupBuyFulfillmentFooterButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // enabled becomes active and secondary becomes outline, so a secondary button draws as an
    // outlined variant.
    AppSubmitButton(label, onClick, modifier, active = enabled, outline = secondary)
}
