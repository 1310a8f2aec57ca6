/*
 * Renders the video page's single-line comment input as a styled BasicTextField. The caller owns
 * the text: it passes value in and gets each edit back through onValueChange. Pressing the
 * keyboard's send key calls onSend and then clears focus. The light flag switches from the dark
 * control palette to a light one.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// 视频页配色：金色用于光标，VideoControlBg 为深色控件背景。
private val VideoGold = Color(0xFFF8C008)
private val VideoControlBg = Color(0xFF252525)

@Composable
private fun VideoCommentInput(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier,
    light: Boolean = false,
) {
    // The focus manager is read here during composition because the non-composable onSend lambda
    // below cannot read a CompositionLocal itself.
    val focusManager = LocalFocusManager.current
    // With light false, the background is VideoControlBg and the text is white. With light true,
    // both flip to light background and dark text, so the text stays readable.
    val bg = if (light) Color(0xFFF3F3F3) else VideoControlBg
    val fg = if (light) Color(0xFF333333) else Color.White
    // Clip comes before background so the fill follows AppShapes.input's outline. With the order
    // reversed, the fill would paint a plain rectangle.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .clip(AppShapes.input)
            .background(bg),
        textStyle = AppTypography.body.copy(
            color = fg,
            lineHeight = AppTypography.proportionalLineHeight,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(
            onSend = {
                onSend()
                focusManager.clearFocus()
            },
        ),
        singleLine = true,
        cursorBrush = SolidColor(VideoGold),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppSpacing.medium),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only for an empty value: "" shows it, and "a" hides it.
                if (value.isEmpty()) {
                    Text("说点什么...", color = Color(0xFF9B9B9B), style = AppTypography.body)
                }
                innerTextField()
            }
        },
    )
}
