/*
 * Renders the article search page from a view model: the UI state flow drives both the top bar and
 * the tabbed body, and a separate one-shot effect flow is turned into caller navigation callbacks
 * or a toast. The pager's first page comes from the state's selected tab, with the first tab used
 * as a fallback. A toast message held in local state is drawn over the scaffold and cleared by a
 * timed effect. The effect collector and the toast timer run as separate coroutines that share
 * only the toast variable.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.main.HomeBottomBar
import kotlinx.coroutines.delay

/**
 * Width, in dp, passed to the scaffold as its design width.
 */
private const val SEARCH_DESIGN_WIDTH = 390f

/**
 * Short aliases for theme colours. GoldText and PrimaryText are internal, so other files in this
 * module can use them.
 */
private val PageBackground = AppColors.background
private val BrandGold = AppColors.actionGold
internal val GoldText = AppColors.textGold
internal val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary
private val HintText = AppColors.textHint
private val PriceRed = AppColors.price

@Composable
fun ArticleSearchScreen(
    model: ArticleSearchViewModel,
    onBack: () -> Unit = {},
    onArticleClick: (Long) -> Unit = {},
    onProductClick: (Long) -> Unit = {},
    onUserClick: (Long) -> Unit = {},
    onGroupChat: (ArticleSearchGroup) -> Unit = {},
    onJoinGroup: (String) -> Unit = {},
    onMainTabSelect: (Int) -> Unit = {},
    onPublish: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes arriving in the
    // background recompose only on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val tabs = ArticleSearchTab.visibleTabs
    // indexOf returns -1 when the selected tab is not among the visible tabs, and coerceAtLeast(0)
    // turns that into page 0, the first tab.
    val pagerState = rememberTabPagerState(tabs.indexOf(uiState.selectedTab).coerceAtLeast(0)) { tabs.size }
    // Null means no toast is shown; any non-null text is drawn as the overlay below.
    var toastMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on the model, so collection starts once per view model instance. The callbacks it
    // calls are the ones captured when that coroutine was launched.
    LaunchedEffect(model) {
        model.effect.collect { effect ->
            when (effect) {
                // The back effect is consumed here with no action.
                ArticleSearchEffect.NavigateBack -> Unit
                is ArticleSearchEffect.NavigateToArticle -> onArticleClick(effect.articleId)
                is ArticleSearchEffect.NavigateToProduct -> onProductClick(effect.productId)
                is ArticleSearchEffect.NavigateToUser -> onUserClick(effect.userId)
                is ArticleSearchEffect.NavigateToGroupChat -> onGroupChat(effect.group)
                is ArticleSearchEffect.NavigateToGroupJoin -> onJoinGroup(effect.groupId)
                is ArticleSearchEffect.ShowToast -> {
                    // Setting the text both shows the overlay and restarts the hide timer below.
                    toastMessage = effect.message
                    // When asked, the soft keyboard is hidden and focus is cleared, so no text
                    // field stays focused behind the toast.
                    if (effect.shouldHideKeyboard) {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                }
            }
        }
    }

    // The toast hides itself after a short delay.
    LaunchedEffect(toastMessage) {
        // The effect relaunches only when the key changes. A different message cancels the running
        // delay and starts a fresh 1800 ms, but the same text set again while it is still shown
        // does not restart the timer.
        if (toastMessage != null) {
            delay(1800)
            toastMessage = null
        }
    }

    // The outer Box lets the toast sit on top of the whole scaffold, including the top and bottom
    // bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackground)
            .testTag("article_search_screen")
    ) {
        // The custom top bar height and the system bars' topBarHeight are both given the same 44
        // dp value. The bottom bar always marks index 1 as selected.
        AppPageScaffold(
            title = "",
            currentRoute = "article_search",
            backgroundColor = PageBackground,
            navigationIcon = {},
            topBar = { _ ->
                ArticleSearchTopBarContent(
                    onBack = onBack,
                    model = model,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    uiState = uiState
                )
            },
            showDivider = false,
            customLayout = AppTopBarDefaults.custom(
                height = 44.dp,
                leadingTop = AppSpacing.none,
                leadingHorizontalPaddingAddition = 0.dp,
                centerHorizontalPaddingAddition = 0.dp,
                trailingHorizontalPaddingAddition = 0.dp,
                gap = 0.dp,
                titleFontSize = AppTypography.pageTitle.fontSize
            ),
            bottomBar = {
                HomeBottomBar(
                    selectedIndex = 1,
                    onSelect = onMainTabSelect,
                    onPublish = onPublish
                )
            },
            designWidth = SEARCH_DESIGN_WIDTH.dp,
            systemBars = AppPageSystemBars(topBarHeight = 44.dp),
            content = { contentPadding ->
                ArticleSearchBody(
                    tabs = tabs,
                    pagerState = pagerState,
                    model = model,
                    uiState = uiState,
                    contentPadding = contentPadding
                )
            }
        )

        // Drawn after the scaffold, so it paints above it, centred, on a translucent black card.
        toastMessage?.let {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(AppShapes.card)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            ) {
                Text(
                    text = it,
                    color = Color.White,
                    style = AppTypography.body
                )
            }
        }
    }
}
