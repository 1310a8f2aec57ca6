/*
 * Two private chat composables: a centered placeholder for an empty conversation and a tappable
 * label for loading older messages. HistoryControl derives its label from three flags and draws
 * nothing when that label is empty. Its click is passed on to the caller only while no load is
 * running and more history remains.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Hint color shared by both composables.
 */
private val ChatTextHint = AppColors.textHint

@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    // Centering only has room to work when the caller's modifier gives the column a size, because
    // the default Modifier wraps the content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂无聊天记录",
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = AppTypography.pageTitle,
        )
        Spacer(Modifier.height(AppSpacing.compact))
        Text(
            text = "可发送消息开始聊天",
            color = ChatTextHint,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun HistoryControl(
    loading: Boolean,
    allLoaded: Boolean,
    hasMessages: Boolean,
    onClick: () -> Unit,
) {
    // Branch order sets precedence: loading wins over allLoaded. With loading=false,
    // allLoaded=true and hasMessages=false, the label is "", so the control is hidden entirely.
    val text =
        when {
            loading -> "正在加载..."
            allLoaded && hasMessages -> "已经没有更多的历史消息"
            allLoaded -> ""
            else -> "点击获取历史消息"
        }
    // An empty label leaves no clickable area in the layout.
    if (text.isNotEmpty()) {
        val paddingHint = AppTypography.hint
        Text(
            text = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .noRippleClickable {
                        // Only request more history when idle and not everything is loaded yet
                        if (!loading && !allLoaded) {
                            onClick()
                        }
                    }
                    .padding(AppSpacing.compact),
            color = ChatTextHint,
            style = paddingHint,
            textAlign = TextAlign.Center,
        )
    }
}
