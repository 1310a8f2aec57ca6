/*
 * Compose pieces for a group-buy fulfillment form: a labeled single-line text input and a notice
 * card with a gold border. The input is controlled, so the caller owns the text state and receives
 * every edit through onChange. The notice shows a tips icon beside a block of lines. Both are
 * private to this file.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.home_tips

/**
 * Gold accent used for the notice card's border.
 */
private val groupBuyFulfillmentGold = Color(0xFFF8C008)

/**
 * The field shows only the value passed in and never stores edits itself, so the caller must pass
 * the new string back or typing will not appear. The phone flag only changes the keyboard type to
 * Phone and does not filter characters.
 */
@Composable
private fun GroupBuyPickupInput(
  label: String,
  value: String,
  placeholder: String,
  enabled: Boolean,
  phone: Boolean = false,
  onChange: (String) -> Unit,
) {
  // The top padding spaces consecutive inputs apart when they are stacked in a column.
  Column(modifier = Modifier.fillMaxWidth().padding(top = 9.dp)) {
    GroupBuyRequiredLabel(label)
    Spacer(Modifier.height(5.dp))
    BasicTextField(
      value = value,
      onValueChange = onChange,
      enabled = enabled,
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = if (phone) KeyboardType.Phone else KeyboardType.Text),
      textStyle = AppTypography.body.copy(color = AppColors.textBody, fontSize = 13.sp),
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(5.dp))
        .background(Color(0xFFF6F7F8))
        .heightIn(min = 39.dp)
        .padding(horizontal = 9.dp, vertical = AppSpacing.small),
      decorationBox = { inner ->
        Box(contentAlignment = Alignment.CenterStart) {
          // The placeholder is drawn only while value is empty, in the same Box as the real text.
          // inner() must still run, or the field shows no text or cursor.
          if (value.isEmpty()) Text(placeholder, color = AppColors.textHint, style = AppTypography.body.copy(fontSize = 13.sp))
          inner()
        }
      },
    )
  }
}

/**
 * Each list entry becomes its own line, so ["a", "b"] renders as "a\nb". An empty list leaves the
 * icon beside empty text.
 */
@Composable
private fun GroupBuyFulfillmentNotice(lines: List<String>) {
  // Modifier order matters here. The first padding acts as an outer margin before clip and
  // background. The last padding, after the border, insets the content.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny)
      .clip(AppShapes.card)
      .background(Color(0xFFFFF8D8))
      .border(AppBorders.standard, groupBuyFulfillmentGold, AppShapes.card)
      .padding(horizontal = 11.dp, vertical = 9.dp),
    horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
    verticalAlignment = Alignment.Top,
  ) {
    // A null contentDescription marks the icon as decorative for accessibility.
    Image(
      painter = painterResource(Res.drawable.home_tips),
      contentDescription = null,
      modifier = Modifier.padding(top = AppSpacing.hairline).size(16.dp),
    )
    // weight(1f) gives the text the width left after the icon, so long lines wrap instead of
    // pushing the icon out.
    Text(
      text = lines.joinToString("\n"),
      color = Color(0xFF49433B),
      style = AppTypography.hint.copy(fontSize = 11.5.sp, lineHeight = 1.65.em),
      modifier = Modifier.weight(1f),
    )
  }
}
