/*
 * Shows a modal notice that blocks the screen until the user acknowledges it. The caller passes
 * the notice text in and gets a callback out, and the popup keeps no visibility state of its own.
 * Blank text renders as a loading line, and any other text is rendered as HTML. The popup only
 * disappears when the caller stops composing it, typically from inside onConfirm.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent

// Full-screen dimmed backdrop holding a card with a title, the scrollable notice
// body or a loading line, and a confirm button that calls the given handler.
@Composable
private fun NoticePopup(
    content: String,
    onConfirm: () -> Unit,
) {
    // In the ARGB literal, the alpha byte 0x99 is 153 of 255, about 60% black, so the screen
    // behind stays faintly visible around the centered card.
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(290.dp).clip(AppShapes.largeCard).background(wCardBg).padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("温馨提示", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
            Spacer(Modifier.height(AppSpacing.medium))
            // The fixed 200dp height plus verticalScroll keeps a long notice scrolling inside the
            // card instead of stretching the card past the screen.
            Column(
                modifier = Modifier.height(200.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // isBlank treats empty or whitespace-only text as not yet loaded, so notice text
                // that really is blank keeps showing the loading line.
                if (content.isBlank()) {
                    Text(
                        "加载中...",
                        color = wTextGray,
                        lineHeight = AppTypography.body.lineHeight,
                        style = AppTypography.body,
                    )
                } else {
                    // Non-blank text is handed to HtmlContent as HTML, using the same gray as the
                    // loading line.
                    HtmlContent(html = content, textColor = wTextGray)
                }
            }
            Spacer(Modifier.height(AppSpacing.large))
            // heightIn sets a 40dp floor that larger button text can grow past, and clip comes
            // before background so the gold fill follows the card shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .clip(AppShapes.card)
                    .background(wGold)
                    .noRippleClickable(onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text("我已知悉", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.button)
            }
        }
    }
}
