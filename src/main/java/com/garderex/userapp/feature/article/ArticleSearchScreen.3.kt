/*
 * Builds the top bar of the article search page. It has a back button, a pill-shaped input with a
 * placeholder and a clear button, and a bold search label. SearchHeader keeps no text state of its
 * own. The caller owns keyword and receives every edit, clear, back and search through callbacks,
 * so the field shows a change only after the caller passes the new keyword back in. One focus
 * requester links the first-frame effect, the tap area around the pill and the text field, so any
 * of them can focus the field and raise the soft keyboard.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_search_back_vector
import userapp.shared.generated.resources.figma_search_icon_vector
import userapp.shared.generated.resources.publish_close_outline

/**
 * Theme colors aliased for this file only. PageBackground fills the input pill here, not the
 * screen.
 */
private val PageBackground = AppColors.background
private val BrandGold = AppColors.actionGold
private val GoldText = AppColors.textGold
private val PrimaryText = AppColors.textPrimary
private val HintText = AppColors.textHint

/**
 * Both the keyboard's Search key and the search label call onSearch, which takes no argument, so
 * the caller reads the query from its own keyword.
 */
@Composable
private fun SearchHeader(
    keyword: String,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit
) {
    // Remembered so the same requester survives recomposition while it stays attached to the text
    // field below.
    val focusRequester = remember { FocusRequester() }
    // Can be null when no keyboard controller is available, which is why every show call uses a
    // safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // 首帧之后自动聚焦输入框并弹出软键盘。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the header enters composition. Waiting one
        // frame lets the focusRequester modifier attach to the laid-out text field before focus is
        // requested.
        withFrameNanos { }
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 24dp tap target around the 16dp back icon.
        Box(
            modifier = Modifier
                .size(24.dp)
                .noRippleClickable(onBack),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(Res.drawable.figma_search_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(16.dp)
            )
        }
        // Takes the width left over between the back button and the search label. Its 44dp height
        // also catches taps just outside the 32dp pill, and those taps focus the field and show
        // the keyboard.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .noRippleClickable {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
                .testTag("article_search_input_touch"),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 32.dp)
                    .clip(AppShapes.pill)
                    .background(PageBackground)
                    .padding(horizontal = AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_search_icon_vector),
                    // 装饰图标，无需读屏描述。
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder sits under the text field in the same CenterStart box. Any
                    // character hides it, even a single space.
                    if (keyword.isEmpty()) {
                        Text("搜索热帖、用户、商品", color = HintText, style = AppTypography.hint)
                    }
                    // The value comes only from keyword. A typed character shows only once the
                    // caller stores the string passed to onKeywordChange and recomposes with it.
                    BasicTextField(
                        value = keyword,
                        onValueChange = onKeywordChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .testTag("article_search_input"),
                        textStyle = AppTypography.body.copy(
                            color = PrimaryText,
                            lineHeight = AppTypography.proportionalLineHeight
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                        singleLine = true,
                        cursorBrush = SolidColor(BrandGold)
                    )
                }
                // Shown only while keyword is non-empty. It goes away only if onClear leads the
                // caller to pass an empty keyword.
                if (keyword.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(AppShapes.circle)
                            .background(Color(0xFFC8C8C8))
                            .noRippleClickable(onClear),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.publish_close_outline),
                            contentDescription = "清空搜索内容",
                            modifier = Modifier.size(8.dp),
                            colorFilter = ColorFilter.tint(Color.White)
                        )
                    }
                }
            }
        }
        // Calls onSearch on every tap, with no check here for an empty keyword.
        Text(
            text = "搜索",
            modifier = Modifier
                .noRippleClickable(onSearch)
                .testTag("article_search_submit"),
            color = GoldText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
    }
}


/**
 * composed gives each use of this modifier its own remembered interaction source. With indication
 * set to null, taps still register but no ripple is drawn.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    composed {
        // Remembered inside composed, so the source belongs to this one call site and persists
        // across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    }
