/*
 * Builds the group-buy list screen pieces in Compose from one GroupBuyState holder: a lazy list
 * shows a skeleton, an empty or error status, or activity cards followed by a paging footer. Card
 * taps go to the view model as events, while invite and share call view-model methods directly.
 * The footer maps the loading-more, load-error, has-more and end states to a spinner, a retry
 * button, a spacer or end text. Two helpers run snackbar work in a caller's coroutine scope, and a
 * header wraps AppTopBar with a fixed gradient.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.platform.WeChatWebpageShare
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.groupBuyFooter(
    model: GroupBuyViewModel,
    groupState: State<GroupBuyState>
) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(AppSpacing.medium), 
        contentAlignment = Alignment.Center
    ) {
        // Branch order matters: with isLoadingMore true and a loadMoreError still set, the spinner
        // wins, so the retry button is hidden while a retry runs.
        when {
            groupState.value.isLoadingMore -> 
                CircularProgressIndicator(Modifier.size(AppSizes.progress), color = GroupGold)
            groupState.value.loadMoreError != null ->
                TextButton(onClick = { model.sendEvent(GroupBuyEvent.LoadMore) }) { 
                    Text("加载失败，点击重试")
                }
            groupState.value.hasMore -> Spacer(Modifier.height(AppSpacing.medium))
            else -> Text("我也是有底线的", style = AppTypography.hint, color = GroupHint)
        }
    }
}

/**
 * Shows a plain message, dismissing the current snackbar first.
 */
private fun launchMessage(scope: CoroutineScope, state: SnackbarHostState, message: String) {
    scope.launch {
        state.currentSnackbarData?.dismiss()
        state.showSnackbar(
            message = message,
            duration = SnackbarDuration.Short
        )
    }
}

/**
 * 拼团中心页头 - 硬编码渐变背景
 */
@Composable
fun GroupBuyHeader(
    title: String,
    pagePath: String,
    onBack: () -> Unit,
    action: (@Composable () -> Unit)? = null
) {
    // The container is transparent so the horizontal gradient brush shows through behind the title
    // and back icon.
    AppTopBar(
        title = title,
        pagePath = pagePath,
        onBack = onBack,
        backgroundBrush = Brush.horizontalGradient(listOf(Color(0xFFFFEEB4), Color(0xFFFFE078))),
        colors = AppTopBarDefaults.colors(
            containerColor = Color.Transparent,
            titleColor = GroupText,
            navigationIconColor = GroupText,
        ),
        rightContent = if (action != null) {
            { action() }
        } else {
            // Passing null leaves the top bar without an actions slot, rather than giving it an
            // empty composable.
            null
        }
    )
}

/**
 * 拼团列表为空或加载失败时的状态内容
 */
@Composable private fun LazyItemScope.getListCommonTypeAndMessage(
    groupState: State<GroupBuyState>,
) {
    // With no error the type is always EMPTY; otherwise the type is inferred from the error text,
    // with an empty string as the first argument.
    val statusType = if (groupState.value.error == null) {
        CommonStatusType.EMPTY
    } else {
        inferCommonStatusType(
            "",
            groupState.value.error.orEmpty(),
        )
    }
    // A title appears only in the empty case; an error such as "timeout" gives a null title and
    // "timeout" as the message.
    val title = if (groupState.value.error == null) "暂无数据" else null
    val message = groupState.value.error ?: "暂无拼团活动"
    CommonStatusContent(
        type = statusType,
        modifier = Modifier.fillParentMaxSize(),
        title = title,
        description = message,
    )
}
