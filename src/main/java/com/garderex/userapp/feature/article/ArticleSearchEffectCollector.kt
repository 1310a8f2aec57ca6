/*
 * Collects one-shot search effects and turns each into a UI action. A toast message goes through
 * toSafeUserMessage into the shared toast state. Each navigation effect calls the matching
 * callback given at construction, passing its id or group. The collector keeps no state of its own
 * beyond the references it was given.
 */
package com.garderex.userapp.feature.article

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * 处理搜索页的一次性效果：提示、跳转文章/商品/用户、进入群聊或加入群组。
 */
internal class ArticleSearchEffectCollector(
    private val onArticleClick: (Long) -> Unit,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onProductClick: (Long) -> Unit,
    private val onUserClick: (Long) -> Unit,
    private val onGroupChat: (ArticleSearchGroup) -> Unit,
    private val onJoinGroup: (String) -> Unit,
    private val toastState: MutableState<String?>
) : FlowCollector<ArticleSearchEffect> {
    override suspend fun emit(value: ArticleSearchEffect) {
        when (value) {
            is ArticleSearchEffect.ShowToast -> toastState.value = value.message.toSafeUserMessage()
            is ArticleSearchEffect.OpenArticle -> onArticleClick(value.articleId)
            is ArticleSearchEffect.OpenProduct -> {
                // Only the product route clears focus and hides the keyboard, if one exists,
                // before navigating.
                focusManager.clearFocus()
                keyboard?.hide()
                onProductClick(value.productId)
            }
            is ArticleSearchEffect.OpenUser -> onUserClick(value.userId)
            is ArticleSearchEffect.OpenGroupChat -> onGroupChat(value.group)
            is ArticleSearchEffect.OpenJoinGroup -> onJoinGroup(value.groupId)
        }
    }

}
