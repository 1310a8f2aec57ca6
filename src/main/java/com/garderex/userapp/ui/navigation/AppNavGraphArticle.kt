/*
 * Routes of the articles area: the note detail, note publishing and editing, the local drafts, the
 * video feed and video publishing, a user's personal page and the search of notes, users and products.
 * Each route reads its arguments, builds its view model (from the app view-model factory, or the
 * article helpers beside this file) and passes the screen's callbacks on to the other routes
 * through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.article.ArticleCreateScreen
import com.garderex.userapp.feature.article.ArticleCreateViewModel
import com.garderex.userapp.feature.article.ArticleDetailScreen
import com.garderex.userapp.feature.article.ArticleDetailViewModel
import com.garderex.userapp.feature.article.ArticleSearchScreen
import com.garderex.userapp.feature.article.ArticleSearchTab
import com.garderex.userapp.feature.article.ArticleSearchViewModel
import com.garderex.userapp.feature.article.VideoCreateScreen
import com.garderex.userapp.feature.article.VideoCreateViewModel
import com.garderex.userapp.feature.article.VideoFeedScreen
import com.garderex.userapp.feature.article.VideoFeedViewModel
import com.garderex.userapp.feature.mine.ArticleDraftScreen
import com.garderex.userapp.feature.main.MainTabSelectionHolder
import com.garderex.userapp.feature.mine.ArticleDraftViewModel
import com.garderex.userapp.feature.mine.UserPersonalScreen
import com.garderex.userapp.feature.mine.UserPersonalViewModel
import com.garderex.userapp.feature.product.ProductSearchHistoryStore
import com.garderex.userapp.feature.share.ProductShareData
import com.garderex.userapp.feature.share.ProductShareScreen
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.articleDetailViewModelFactory

/**
 * Registers the article-area destinations. The three shared lambdas call the nav controller
 * directly, so the login page, identity verification and a user's page open without going through
 * scope.navigate. Callbacks written with scope.navigate, scope.back or the scope's publish return
 * go through the scope instead.
 */
internal fun NavGraphBuilder.articleRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    val login: () -> Unit = { navController.navigate(Screen.Login.route) }
    val realName: () -> Unit = { navController.navigate(Screen.IdentityVerification.route) }
    val openUser: (Long) -> Unit = { navController.navigate(Screen.UserPersonal.createRoute(it)) }

    // articleId is a required Long path argument; the 0L fallback applies only when the entry has
    // no arguments bundle at all.
    composable(
        Screen.ArticleDetail.route,
        arguments = listOf(navArgument("articleId") { type = NavType.LongType }),
    ) { entry ->
        val articleId = entry.arguments?.getLong("articleId") ?: 0L
        // The view-model key includes the article id, so within one view-model store a model built
        // for one article is never handed back for another; the factory gets the same id.
        ArticleDetailScreen(
            viewModel = viewModel<ArticleDetailViewModel>(
                key = "article_detail_$articleId",
                factory = articleDetailViewModelFactory(articleId),
            ),
            onBack = scope.back,
            onUserClick = openUser,
            onRequireLogin = login,
            onRequireRealName = realName,
        )
    }
    // Unlike the detail route, articleId here defaults to 0, so the same destination serves a new
    // note when no id is given and an edit when one is.
    composable(
        Screen.ArticleCreate.route,
        arguments = listOf(navArgument("articleId") { type = NavType.LongType; defaultValue = 0L }),
    ) { entry ->
        val articleId = entry.arguments?.getLong("articleId") ?: 0L
        val module = LocalSharedModule.current
        // No key is given, so there is one create view model per back-stack entry, kept across
        // recompositions.
        val viewModel = viewModel<ArticleCreateViewModel>(factory = ArticleCreateViewModelFactory(module))
        // Id 0 is a new note; any other id loads that note for editing.
        LaunchedEffect(viewModel, articleId) {
            // The effect is keyed on the model and the id, so the edit load runs when the entry
            // first composes and again only if either key changes, not on every recomposition; for
            // id 0 nothing loads and the form stays blank.
            if (articleId > 0L) loadArticleForEdit(viewModel, articleId)
        }
        ArticleCreateScreen(
            viewModel = viewModel,
            onBack = scope.back,
            onPublishSuccess = scope.returnToMineAfterPublish,
            onRequireRealName = realName,
        )
    }
    // A draft whose isVideo is true reopens in VideoEdit, any other in ArticleCreate, each with
    // the draft id; since that id is non-zero, the target route loads the draft for editing. Both
    // go through scope.navigate.
    composable(Screen.ArticleDraft.route) {
        ArticleDraftScreen(
            viewModel = viewModel<ArticleDraftViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onEditDraft = { draft ->
                scope.navigate(
                    if (draft.isVideo) Screen.VideoEdit.createRoute(draft.id) else Screen.ArticleCreate.createRoute(draft.id)
                )
            },
        )
    }
    composable(
        Screen.UserPersonal.route,
        arguments = listOf(navArgument("userId") { type = NavType.LongType }),
    ) { entry ->
        val userId = entry.arguments?.getLong("userId") ?: 0L
        // Keyed by user id like the detail route. For onMainTabSelect the tab is stored in
        // MainTabSelectionHolder before returning to main, so the main screen finds the chosen tab
        // when it shows again; a null avatar becomes an empty string in the chat route.
        UserPersonalScreen(
            viewModel = viewModel<UserPersonalViewModel>(key = "user_personal_$userId", factory = appViewModelFactory()),
            userId = userId,
            onBack = scope.back,
            onArticleClick = { navController.navigate(Screen.ArticleDetail.createRoute(it)) },
            onPrivateChat = { id, nickname, avatar ->
                scope.navigate(Screen.PrivateChat.createRoute(id, nickname, avatar.orEmpty()))
            },
            onOpenShowcase = { navController.navigate(Screen.MerchantStore.createRoute(it)) },
            onOpenLiveActivity = { navController.navigate(Screen.LiveActivity.createRoute(it)) },
            onOpenFansGroup = { navController.navigate(Screen.FansGroups.createRoute(it)) },
            onMainTabSelect = { tab ->
                MainTabSelectionHolder.set(tab)
                scope.returnToMain()
            },
            onPublish = { scope.navigate(Screen.ArticleCreate.createRoute()) },
        )
    }
    // videoType defaults to "list", and the same fallback covers a missing bundle, so a route
    // built with only an article id opens the list feed.
    composable(
        Screen.Video.route,
        arguments = listOf(
            navArgument("articleId") { type = NavType.LongType },
            navArgument("videoType") { type = NavType.StringType; defaultValue = "list" },
        ),
    ) { entry ->
        val articleId = entry.arguments?.getLong("articleId") ?: 0L
        val videoType = entry.arguments?.getString("videoType") ?: "list"
        val module = LocalSharedModule.current
        // The key joins id and type, e.g. article 42 with "list" gives "video_42_list", so the
        // same video opened under another type gets a separate model.
        VideoFeedScreen(
            viewModel = viewModel(key = "video_${articleId}_$videoType") {
                // The initializer runs only when no model exists yet for that key; it wires the
                // feed straight to the module's article, auth and content-safety repositories.
                VideoFeedViewModel(
                    initialVideoId = articleId,
                    repository = module.articleRepository(),
                    videoType = videoType,
                    authRepository = module.authRepository(),
                    contentSafetyRepository = module.contentSafetyRepository(),
                )
            },
            onBack = scope.back,
            onUserClick = openUser,
            onRequireLogin = login,
        )
    }
    composable(
        Screen.VideoEdit.route,
        arguments = listOf(navArgument("articleId") { type = NavType.LongType; defaultValue = 0L }),
    ) { entry ->
        val articleId = entry.arguments?.getLong("articleId") ?: 0L
        val viewModel = viewModel<VideoCreateViewModel>(factory = appViewModelFactory())
        // Id 0 is a new video; any other id loads that video for editing.
        LaunchedEffect(viewModel, articleId) {
            // LoadEditForArticle is built with the model and id and invoked at once; the effect's
            // keys limit this to one load per id, and id 0 skips it.
            if (articleId > 0L) LoadEditForArticle(viewModel, articleId)()
        }
        VideoCreateScreen(
            viewModel = viewModel,
            onBack = scope.back,
            onPublishSuccess = scope.returnToMineAfterPublish,
            onRequireRealName = realName,
        )
    }
    // The tab argument is optional and nullable; the raw string, possibly null, is resolved by
    // ArticleSearchTab.fromRouteValue.
    composable(
        Screen.ArticleSearch.route,
        arguments = listOf(navArgument("tab") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) { entry ->
        val tab = ArticleSearchTab.fromRouteValue(entry.arguments?.getString("tab"))
        val module = LocalSharedModule.current
        // Keyed by the resolved tab's route value, so searches opened on different tabs keep
        // separate models. The history store is built over the module's key-value storage.
        ArticleSearchScreen(
            model = viewModel(key = "article_search_${tab.routeValue}") {
                ArticleSearchViewModel(
                    articleRepository = module.articleRepository(),
                    searchProducts = module.searchProductsUseCase(),
                    homeRepository = module.homeRepository(),
                    productRepository = module.productRepository(),
                    searchHistoryStore = ProductSearchHistoryStore(module.keyValueStorage),
                    userRepository = module.userRepository(),
                    authRepository = module.authRepository(),
                    initialTab = tab,
                )
            },
            onBack = scope.back,
            onArticleClick = { navController.navigate(Screen.ArticleDetail.createRoute(it)) },
            onProductClick = { scope.navigate(Screen.ProductDetail.createRoute(it)) },
            onUserClick = openUser,
            onGroupChat = { scope.navigate(Screen.GroupChat.createRoute(it.id, it.name)) },
            onJoinGroup = { scope.navigate(Screen.JoinGroup.createRoute(it)) },
            onMainTabSelect = { index ->
                MainTabSelectionHolder.set(index)
                scope.returnToMain()
            },
            onPublish = { scope.navigate(Screen.ArticleCreate.createRoute()) },
        )
    }
    // The share poster of a product: the payload is the encoded share data; one that does not decode goes back.
    composable(
        "${AppRoutes.PRODUCT_SHARE}?payload={payload}",
        arguments = listOf(navArgument("payload") { type = NavType.StringType; defaultValue = "" }),
    ) { entry ->
        val data = ProductShareData.decode(entry.arguments?.getString("payload"))
        // LaunchedEffect(Unit) runs once while this branch stays in composition, so an undecodable
        // payload pops the route a single time rather than on every recomposition.
        if (data == null) LaunchedEffect(Unit) { scope.back() } else ProductShareScreen(data, onBack = scope.back)
    }
}
