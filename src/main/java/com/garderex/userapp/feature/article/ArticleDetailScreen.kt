/*
 * Shows one note: author row with follow, images, title and text, then its comments with paging,
 * and a bottom bar with the comment input, like and collect. Replies and comment actions (report,
 * block, delete) go through the screen-owned states that ArticleCommentItem writes; every change
 * goes to ArticleDetailViewModel as an event, and its effects come back through
 * ArticleDetailEffectCollector.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.image.rememberCachedUrlImage
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialogAction
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.ArticleComment
import com.garderex.userapp.domain.model.ArticleDetail

/**
 * Gold colours the spinners, the background of the follow button before following, and the filled
 * collect star.
 */
private val Gold = Color(0xFFF8C008)
/**
 * Used for hints, comment times, the inactive comment heart and the send label while the input is
 * blank.
 */
private val TextHint = Color(0xFFB1B1B3)

/**
 * uiState from the ViewModel drives the page, while screen-local states hold the draft text, the
 * reply target and the dialog target. These states are passed as MutableState holders to
 * ArticleDetailEffectCollector and ArticleCommentItem, so those callees can write them as well as
 * this screen.
 */
@Composable
fun ArticleDetailScreen(
    viewModel: ArticleDetailViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
    onRequireLogin: () -> Unit,
    onRequireRealName: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, which is
    // its default.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbarHostState = remember { androidx.compose.material3.SnackbarHostState() }
    // Holds at most one pending message, and setting a new one before the old is shown replaces
    // it.
    val toastState = remember { mutableStateOf<String?>(null) }
    val commentTextState = remember { mutableStateOf("") }
    val replyTargetState = remember { mutableStateOf<ArticleReplyTarget?>(null) }
    val showCommentInputState = remember { mutableStateOf(false) }
    val openCommentWithEmojiState = remember { mutableStateOf(false) }
    // When null while showArticleActionsState is true, the dialog acts on the article. When set,
    // it acts on that comment.
    val actionTargetState = remember { mutableStateOf<ArticleComment?>(null) }
    val showArticleActionsState = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on viewModel, so the collector is built once per ViewModel instance. The remembered
    // states keep their identity, but keyboardController is the one captured when the effect
    // started.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            ArticleDetailEffectCollector(
                keyboardController, onRequireRealName, onBack, onRequireLogin,
                toastState, commentTextState, replyTargetState, showCommentInputState,
            ),
        )
    }
    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared, so
    // the same text can be shown again later. A new message changes the key, which cancels the
    // running showSnackbar and shows the new one.
    LaunchedEffect(toastState.value) {
        toastState.value?.let { snackbarHostState.showSnackbar(it); toastState.value = null }
    }
    // Load-more starts when the last comment comes into view.
    val nearEnd by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame.
        derivedStateOf {
            val info = listState.layoutInfo
            // Counts every list item, header and footers included. Example: with 10 items, indices
            // 0 to 9, the check is true once index 8 or 9 is visible, because 8 >= 10 - 2. With 0
            // items it is false.
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
        }
    }
    // comments.size is also a key, so when a page arrives while the end is still in view, the
    // check runs again and asks for the next page. The guards keep one request at a time and stop
    // paging after an error until the footer is tapped. isNotEmpty leaves the first page to the
    // ViewModel.
    LaunchedEffect(nearEnd, state.comments.size) {
        if (nearEnd && state.commentsHasMore && !state.commentsLoading && !state.commentsLoadingMore &&
            state.commentsError == null && state.comments.isNotEmpty()
        ) viewModel.sendEvent(ArticleDetailEvent.LoadMoreComments)
    }

    AppPageScaffold(
        title = "笔记详情",
        "article_detail",
        onBack = onBack,
        modifier = Modifier.testTag("article_detail_screen"),
        topBarLayout = AppTopBarDefaults.standard44(),
        rightContent = {
            if (state.detail != null && state.detail?.userId != state.currentUserId) {
                // Shown only once detail is loaded and its author is not the current user, so the
                // dialog's article branch is reached only for other people's notes.
                Text(
                    "举报",
                    modifier = Modifier.clickable {
                        // The target is cleared before opening, so the dialog treats the action as
                        // one on the article and not on a previously long-pressed comment.
                        actionTargetState.value = null
                        showArticleActionsState.value = true
                    }.padding(horizontal = AppSpacing.medium),
                    style = AppTypography.body,
                    color = AppColors.textSecondary,
                )
            }
        },
        snackbarHost = { AppSnackbarHost(snackbarHostState) },
        bottomBar = {
            state.detail?.let { detail ->
                DetailBottomBar(
                    detail = detail,
                    text = commentTextState.value,
                    replyTarget = replyTargetState.value,
                    onTextChange = { commentTextState.value = it },
                    onSend = {
                        val target = replyTargetState.value
                        viewModel.sendEvent(
                            ArticleDetailEvent.AddComment(
                                content = commentTextState.value,
                                parentId = target?.commentId,
                                replyUserId = target?.userId,
                                oneLevelId = target?.oneLevelId,
                            ),
                        )
                    },
                    onCancelReply = { replyTargetState.value = null },
                    onLike = { viewModel.sendEvent(ArticleDetailEvent.ToggleLike) },
                    onCollect = { viewModel.sendEvent(ArticleDetailEvent.ToggleCollect) },
                )
            }
        },
    ) { padding ->
        val detail = state.detail
        // Branch order matters. A spinner shows only when there is no detail and loading is on,
        // and the failure view shows when there is no detail and no loading. A loaded detail keeps
        // rendering even during a reload.
        when {
            detail == null && state.isLoading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Gold)
            }
            // Retry sends Load, which reloads the whole page, unlike the comment retries further
            // down.
            detail == null -> CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                onAction = { viewModel.sendEvent(ArticleDetailEvent.Load) },
                modifier = Modifier.fillMaxSize().padding(padding),
                description = state.detailError,
                actionLabel = "重新加载",
            )
            else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding)) {
                item {
                    DetailHeader(
                        detail = detail,
                        isSelf = detail.userId == state.currentUserId,
                        onUserClick = onUserClick,
                        onFollow = { viewModel.sendEvent(ArticleDetailEvent.ToggleFollow) },
                    )
                }
                item {
                    Text(
                        "共 ${detail.commentCount} 条评论",
                        modifier = Modifier.padding(AppSpacing.large),
                        style = AppTypography.sectionTitle,
                        color = AppColors.textPrimary,
                    )
                }
                // This filter checks only each top-level comment's userId. If every loaded comment
                // is from a blocked user, the list is empty and the "no comments" branch shows,
                // even though state.comments is not.
                val comments = state.comments.filterNot { it.userId in state.blockedUserIds }
                when {
                    // These branches apply only when the filtered list is empty. In that case a
                    // failure retries through Refresh, while a failure with comments present uses
                    // the LoadMoreComments footer further down.
                    state.commentsLoading && comments.isEmpty() ->
                        item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
                        }
                    }
                    state.commentsError != null && comments.isEmpty() -> item {
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.sendEvent(ArticleDetailEvent.Refresh) }
                                .padding(vertical = 40.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) { Text("加载失败，点击重试", color = TextHint, style = AppTypography.hint) }
                    }
                    comments.isEmpty() -> item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            Text("暂无评论，快来抢沙发吧～", color = TextHint, style = AppTypography.hint)
                        }
                    }
                    else -> itemsIndexed(comments, key = { _, c -> c.id }) { index, _ ->
                        ArticleCommentItem(
                            comments, index, viewModel, onUserClick, replyTargetState, openCommentWithEmojiState,
                            showCommentInputState, actionTargetState, showArticleActionsState,
                        )
                    }
                }
                // The loading-more spinner takes precedence over the error footer. The error
                // footer tests the unfiltered state.comments, so it can appear below the "no
                // comments" text.
                if (state.commentsLoadingMore) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
                        }
                    }
                } else if (state.commentsError != null && state.comments.isNotEmpty()) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.sendEvent(ArticleDetailEvent.LoadMoreComments) }
                                .padding(vertical = AppSpacing.large),
                            horizontalArrangement = Arrangement.Center,
                        ) { Text("加载失败，点击重试", color = TextHint, style = AppTypography.hint) }
                    }
                }
                // This trailing spacer is also counted in totalItemsCount, which the nearEnd check
                // uses.
                item { Spacer(modifier = Modifier.height(AppSpacing.large)) }
            }
        }
    }

    // The dialog has two modes. A comment by the current user gets a delete confirmation. Anything
    // else, whether another user's comment or the article, gets report with block as the extra
    // action.
    if (showArticleActionsState.value) {
        val comment = actionTargetState.value
        // Both states are reset on every exit path, so the next opening starts with no stale
        // target.
        val close = {
            showArticleActionsState.value = false
            actionTargetState.value = null
        }
        if (comment != null && comment.userId == state.currentUserId) {
            AppConfirmDialog(
                title = "删除评论",
                message = "确定删除这条评论吗？",
                confirmText = "删除",
                onConfirm = { viewModel.sendEvent(ArticleDetailEvent.DeleteComment(comment.id)); close() },
                onDismissRequest = close,
            )
        } else {
            AppConfirmDialog(
                title = "内容操作",
                message = "举报只会记录在当前账号本地；屏蔽后，该用户内容将从当前账号页面中隐藏。",
                confirmText = "举报",
                onConfirm = {
                    viewModel.sendEvent(
                        if (comment != null) ArticleDetailEvent.ReportComment(comment.id) else ArticleDetailEvent.ReportArticle,
                    )
                    close()
                },
                onDismissRequest = close,
                extraAction = AppDialogAction("屏蔽", {
                    // Blocking sends BlockCommentAuthor with the comment id, or BlockArticleAuthor
                    // when the target is the article. close then runs, as it does after report and
                    // delete.
                    viewModel.sendEvent(
                        if (comment != null) ArticleDetailEvent.BlockCommentAuthor(comment.id) else ArticleDetailEvent.BlockArticleAuthor,
                    )
                    close()
                }),
            )
        }
    }
}

@Composable
private fun DetailHeader(detail: ArticleDetail, isSelf: Boolean, onUserClick: (Long) -> Unit, onFollow: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(AppColors.surface)) {
        Row(
            Modifier.fillMaxWidth().padding(AppSpacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f).clickable { onUserClick(detail.userId) }, verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = rememberCachedUrlImage(detail.userAvatar),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(AppShapes.circle),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(AppSpacing.small))
                Text(detail.userName, style = AppTypography.body, color = AppColors.textPrimary)
            }
            if (!isSelf) {
                Text(
                    if (detail.followed) "已关注" else "关注",
                    modifier = Modifier
                        .clip(AppShapes.tag)
                        .background(if (detail.followed) AppColors.background else Gold)
                        .clickable(onClick = onFollow)
                        .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.tiny),
                    style = AppTypography.hint,
                    color = AppColors.textPrimary,
                )
            }
        }
        // All images sit inside one lazy item, so they are composed together rather than one at a
        // time. Each is full width and at least 200dp tall.
        detail.images.forEach { url ->
            AsyncImage(
                model = rememberCachedUrlImage(url),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
                contentScale = ContentScale.FillWidth,
            )
        }
        Text(
            detail.title,
            modifier = Modifier.padding(start = AppSpacing.large, end = AppSpacing.large, top = AppSpacing.large),
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
            color = AppColors.textPrimary,
        )
        Text(
            detail.content,
            modifier = Modifier.padding(AppSpacing.large),
            style = AppTypography.body,
            color = AppColors.textPrimary,
        )
        Text(
            detail.publishTime,
            modifier = Modifier.padding(start = AppSpacing.large, bottom = AppSpacing.large),
            style = AppTypography.hint,
            color = TextHint,
        )
    }
}

/** One comment with its replies; a tap replies, a long press opens the actions, the heart likes it. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun CommentRow(
    comment: ArticleComment,
    onLike: (Long) -> Unit,
    onReply: (ArticleComment, Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onActions: (ArticleComment) -> Unit,
    oneLevelId: Long = comment.id,
) {
    // Calls itself for replyList, and every reply inherits the top-level oneLevelId. Example:
    // comment 5 has reply 9, which has reply 12. Tapping 12 calls onReply(reply 12, 5), and each
    // level indents a further 36dp.
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onReply(comment, oneLevelId) }, onLongClick = { onActions(comment) })
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
        ) {
            // The avatar has its own clickable inside the row's combinedClickable. The inner
            // handler takes the tap, so tapping the avatar opens the user rather than starting a
            // reply.
            AsyncImage(
                model = rememberCachedUrlImage(comment.userAvatar),
                contentDescription = null,
                modifier = Modifier.size(28.dp).clip(AppShapes.circle).clickable { onUserClick(comment.userId) },
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.small))
            Column(Modifier.weight(1f)) {
                Text(
                    comment.userName + if (comment.authorMark) " · 作者" else "",
                    style = AppTypography.hint,
                    color = AppColors.textSecondary,
                )
                Text(
                    if (comment.replyName != null) "回复 ${comment.replyName}：${comment.content}" else comment.content,
                    style = AppTypography.body,
                    color = AppColors.textPrimary,
                )
                Text(comment.createTime, style = AppTypography.assistLabel, color = TextHint)
            }
            // The heart is its own click target too, so liking does not also start a reply.
            Text(
                (if (comment.liked) "♥ " else "♡ ") + comment.likeCount,
                modifier = Modifier.clickable { onLike(comment.id) }.padding(AppSpacing.tiny),
                style = AppTypography.hint,
                color = if (comment.liked) AppColors.likeActive else TextHint,
            )
        }
        Column(Modifier.padding(start = 36.dp)) {
            comment.replyList.forEach { reply ->
                CommentRow(reply, onLike, onReply, onUserClick, onActions, oneLevelId)
            }
        }
    }
}

/**
 * Stateless: the text, the reply target and the like and collect counts come from the caller, and
 * every action goes back through the callbacks.
 */
@Composable
private fun DetailBottomBar(
    detail: ArticleDetail,
    text: String,
    replyTarget: ArticleReplyTarget?,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancelReply: () -> Unit,
    onLike: () -> Unit,
    onCollect: () -> Unit,
) {
    // navigationBarsPadding keeps the input above the system navigation bar.
    Column(Modifier.fillMaxWidth().background(AppColors.surface).navigationBarsPadding()) {
        // Shown only while a reply target is set, and tapping the hint clears the target so the
        // next send is a top-level comment.
        replyTarget?.let {
            Text(
                "回复 ${it.userName}（点击取消）",
                modifier = Modifier.clickable(onClick = onCancelReply).padding(horizontal = AppSpacing.large, vertical = AppSpacing.tiny),
                style = AppTypography.hint,
                color = TextHint,
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f).testTag("article_comment_input"),
                placeholder = { Text("说点什么…", style = AppTypography.hint) },
                singleLine = true,
                textStyle = AppTypography.body,
            )
            // Disabled while the text is blank, so onSend never fires with blank content. The text
            // is not cleared here.
            Text(
                "发送",
                modifier = Modifier.clickable(enabled = text.isNotBlank(), onClick = onSend).padding(AppSpacing.small),
                style = AppTypography.body,
                color = if (text.isNotBlank()) AppColors.textPrimary else TextHint,
            )
            Text(
                (if (detail.liked) "♥ " else "♡ ") + detail.likeCount,
                modifier = Modifier.clickable(onClick = onLike).padding(AppSpacing.small),
                style = AppTypography.body,
                color = if (detail.liked) AppColors.likeActive else AppColors.textSecondary,
            )
            Text(
                (if (detail.collected) "★ " else "☆ ") + detail.collectCount,
                modifier = Modifier.clickable(onClick = onCollect).padding(AppSpacing.small),
                style = AppTypography.body,
                color = if (detail.collected) Gold else AppColors.textSecondary,
            )
        }
    }
}
