/*
 * Loads one article by id through the API and shows a top bar above one of three states: a failure
 * panel with a retry action, a centered spinner while no article has arrived, or the scrollable
 * title, author and time line, and HTML body. A launched effect keyed on the id and a retry
 * counter runs the fetch and writes the article or error state that the when branch reads.
 * Pressing the failure action bumps the counter, which relaunches the fetch.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.data.remote.api.ContentArticleApi
import com.garderex.userapp.data.remote.api.ContentArticleDto
import com.garderex.userapp.navigation.AppRoutes
import java.util.concurrent.CancellationException

@Composable
fun ContentArticleScreen(
    id: Long,
    api: ContentArticleApi,
    onBack: () -> Unit,
) {
    // All three states are remembered with id as the key, so opening a different article starts
    // over with a null article, no error and a counter of zero.
    var article by remember(id) { mutableStateOf<ContentArticleDto?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    var retry by remember(id) { mutableIntStateOf(0) }

    // Runs again whenever id or retry changes; for example, tapping retry moves the counter from 0
    // to 1 and starts a fresh detail request.
    LaunchedEffect(id, retry) {
        // Clearing the error first lets the spinner show during a retry, because article is still
        // null after a failed first load.
        error = null
        try {
            article = api.detail(id)
        } catch (cancel: CancellationException) {
            // Rethrown so that leaving the screen or changing id cancels the coroutine instead of
            // showing the failure message.
            throw cancel
        } catch (_: Exception) {
            error = "文章加载失败，请稍后重试"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surface)
            .navigationBarsPadding(),
    ) {
        AppTopBar("文章详情", AppRoutes.contentArticle(id), onBack = onBack)

        when {
            // Error is checked before article, so the failure panel takes priority over the
            // loading and loaded states.
            error != null -> CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                onAction = { retry += 1 },
                description = error ?: "",
            )
            article == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(AppSizes.progress),
                    color = AppColors.actionGold,
                )
            }
            else -> {
                val dto = article!!
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(AppSpacing.pageHorizontal),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    Text(
                        text = dto.title.orEmpty(),
                        style = AppTypography.sectionTitle,
                        color = AppColors.textPrimary,
                    )
                    // Null or blank parts are dropped: author "A" with a null createTime gives
                    // "A", both present give "A · time", and neither gives an empty line.
                    val meta = listOfNotNull(dto.author, dto.createTime)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                    Text(meta, style = AppTypography.assistLabel, color = AppColors.textSecondary)
                    HtmlContent(html = dto.content.orEmpty())
                }
            }
        }
    }
}
