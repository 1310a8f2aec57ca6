/*
 * Builds two private Compose pieces of the store gold report screen: a label and value row for
 * summary figures, and a card that shows report images as thumbnails. Neither keeps state. The row
 * only shows the strings it is given. The card passes the tapped image's list position up through
 * onPreview, so the caller decides how to preview it. Test tags on values and images let UI tests
 * find each element.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Because highlight defaults to false, only callers that pass true get the red price colour. The
 * tag has no default, so every value can be found by a test.
 */
@Composable
private fun ReportSummaryRow(label: String, value: String, highlight: Boolean = false, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = AppTypography.body, color = wTextDark)
        Text(value, style = AppTypography.body, color = if (highlight) wRedPrice else wTextDark, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(tag))
    }
}

@Composable
private fun ReportImagesCard(images: List<String>, onPreview: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small)
    ) {
        Text("检测图片", style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, color = wTextDark)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.small),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            // The index given to onPreview and used in the tag is the image's position in images,
            // so the third image reports 2 and is tagged store_gold_report_image_2.
            images.forEachIndexed { index, image ->
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .testTag("store_gold_report_image_$index")
                        .size(80.dp)
                        .clip(AppShapes.image)
                        .noRippleClickable { onPreview(index) }
                )
            }
        }
    }
}
