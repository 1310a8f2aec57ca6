/*
 * Routes of the shopping area: the product search/list, product detail, the product reviews and
 * the review publishing page, and the cart (mall and gold-bar tabs). Each route reads its
 * arguments, builds its view model and passes the screen's callbacks on to the other routes
 * through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.cart.CartScreen
import com.garderex.userapp.feature.cart.CartViewModel
import com.garderex.userapp.feature.cart.GoldBarCartViewModel
import com.garderex.userapp.feature.product.ProductDetailInitialAction
import com.garderex.userapp.feature.product.ProductDetailScreen
import com.garderex.userapp.feature.product.ProductListScreen
import com.garderex.userapp.feature.product.ProductListViewModel
import com.garderex.userapp.feature.review.ProductReviewListViewModel
import com.garderex.userapp.feature.review.ProductReviewsScreen
import com.garderex.userapp.feature.review.PublishReviewScreen
import com.garderex.userapp.ui.vm.appViewModelFactory

/**
 * Registers the shopping destinations. Every move here goes through scope.navigate or scope.back.
 * The live room and session ids carried by detail and cart are forwarded into their checkout
 * routes.
 */
internal fun NavGraphBuilder.shopRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.ProductList.route) {
        ProductListScreen(
            viewModel = viewModel<ProductListViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onProductClick = { scope.navigate(Screen.ProductDetail.createRoute(it)) },
        )
    }
    // Only productId is required. liveRoomId and liveSessionId default to 0L, and action defaults
    // to "view".
    composable(
        Screen.ProductDetail.route,
        arguments = listOf(
            navArgument("productId") { type = NavType.LongType },
            navArgument("liveRoomId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("action") { type = NavType.StringType; defaultValue = "view" },
            navArgument("liveSessionId") { type = NavType.LongType; defaultValue = 0L },
        ),
    ) { entry ->
        val args = entry.arguments
        // Both live ids are read once and reused for Buy Now and Open Cart. Room 7 with session 3
        // sends 7 and 3 to SubmitOrder and Cart. Without them, both stay 0.
        val liveRoomId = args?.getLong("liveRoomId") ?: 0L
        val liveSessionId = args?.getLong("liveSessionId") ?: 0L
        val module = LocalSharedModule.current
        // The raw action string is mapped by ProductDetailInitialAction.fromRoute. The top-up
        // coordinator sits inside remember, so one instance serves every recomposition of this
        // entry while it stays in composition.
        ProductDetailScreen(
            productId = args?.getLong("productId") ?: 0L,
            liveRoomId = liveRoomId,
            liveSessionId = liveSessionId,
            initialAction = ProductDetailInitialAction.fromRoute(args?.getString("action")),
            getProductDetail = module.getProductDetailUseCase(),
            cartRepository = module.cartRepository(),
            orderRepository = module.orderRepository(),
            walletRepository = module.walletRepository(),
            materialTopUpCoordinator = remember { module.createMaterialTopUpCoordinator() },
            onBack = scope.back,
            onBuyNow = { scope.navigate(Screen.SubmitOrder.createRoute(it, liveRoomId, liveSessionId)) },
            onOpenCart = { scope.navigate(Screen.Cart.createRoute(false, liveRoomId, liveSessionId)) },
            onOpenReviews = { scope.navigate(Screen.ProductReviews.createRoute(it)) },
            onBuyMaterial = scope.openMaterialTopUp,
        )
    }
    // The view model key carries the product id, for example product_reviews_9. The module is read
    // outside the initializer lambda because that lambda is not composable.
    composable(Screen.ProductReviews.route, arguments = listOf(navArgument("productId") { type = NavType.LongType })) { entry ->
        val productId = entry.arguments?.getLong("productId") ?: 0L
        val module = LocalSharedModule.current
        ProductReviewsScreen(
            viewModel = viewModel(key = "product_reviews_$productId") { ProductReviewListViewModel(productId, module.productRepository()) },
            onBack = scope.back,
            onUserClick = { scope.navigate(Screen.UserPersonal.createRoute(it)) },
        )
    }
    // Only orderNo and productId are required. name, image and sku default to empty strings and
    // rating to 0. The orEmpty and ?: 0 fallbacks give the same values if the bundle itself is
    // null.
    composable(
        Screen.PublishReview.route,
        arguments = listOf(
            navArgument("orderNo") { type = NavType.StringType },
            navArgument("productId") { type = NavType.LongType },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
            navArgument("image") { type = NavType.StringType; defaultValue = "" },
            navArgument("sku") { type = NavType.StringType; defaultValue = "" },
            navArgument("rating") { type = NavType.IntType; defaultValue = 0 },
        ),
    ) { entry ->
        val args = entry.arguments
        val module = LocalSharedModule.current
        // Submitting and pressing back both call scope.back. Image upload is passed as a method
        // reference on the article repository.
        PublishReviewScreen(
            orderNo = args?.getString("orderNo").orEmpty(),
            productId = args?.getLong("productId") ?: 0L,
            name = args?.getString("name").orEmpty(),
            image = args?.getString("image").orEmpty(),
            sku = args?.getString("sku").orEmpty(),
            rating = args?.getInt("rating") ?: 0,
            orderRepository = module.orderRepository(),
            uploadImage = module.articleRepository()::uploadImage,
            onBack = scope.back,
            onSubmitted = scope.back,
        )
    }
    // tab defaults to "mall". The live ids default to 0L.
    composable(
        Screen.Cart.route,
        arguments = listOf(
            navArgument("tab") { type = NavType.StringType; defaultValue = "mall" },
            navArgument("liveRoomId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("liveSessionId") { type = NavType.LongType; defaultValue = 0L },
        ),
    ) { entry ->
        val args = entry.arguments
        val liveRoomId = args?.getLong("liveRoomId") ?: 0L
        val liveSessionId = args?.getLong("liveSessionId") ?: 0L
        // One factory instance builds both cart view models, and both exist whichever tab is
        // shown. goldBar is true only when tab equals "goldbar" exactly, so "mall" or any other
        // value gives false. Gold-bar checkout goes to GoldBarPayOrder without the live ids, while
        // mall checkout forwards them.
        val factory = appViewModelFactory()
        CartScreen(
            viewModel = viewModel<CartViewModel>(factory = factory),
            goldBarViewModel = viewModel<GoldBarCartViewModel>(factory = factory),
            goldBar = args?.getString("tab") == "goldbar",
            liveRoomId = liveRoomId,
            liveSessionId = liveSessionId,
            onBack = scope.back,
            onCheckout = { scope.navigate(Screen.SubmitOrder.createRoute(it, liveRoomId, liveSessionId)) },
            onGoldBarCheckout = { scope.navigate(Screen.GoldBarPayOrder.createRoute(it)) },
            onProductClick = { scope.navigate(Screen.ProductDetail.createRoute(it)) },
        )
    }
}
