/*
 * The review pages: a product's review list driven by ProductReviewListViewModel (filters, paging,
 * retry, image preview) and the publish page for one ordered product, which uploads picked images
 * and sends the review through publishReviewSubmit.
 */
package com.garderex.userapp.feature.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.AppTextField
import com.garderex.userapp.core.ui.ZoomableImagePreviewDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.ProductReview
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.launch

/**
 * ReviewSub and ReviewDivider are internal, so other files in this module can use them; ReviewText
 * and ReviewGold stay private to this file.
 */
internal val ReviewSub = AppColors.textSecondary
internal val ReviewDivider = AppColors.divider
private val ReviewText = AppColors.textPrimary
private val ReviewGold = AppColors.actionGold

/**
 * Reads list state from the view model and reports every user action back as a
 * ProductReviewListEvent. Two local holders sit beside it: a pending snackbar message and the
 * image preview. The preview holder keeps the image list and the starting page, and null means the
 * dialog is hidden.
 */
@Composable
fun ProductReviewsScreen(
    viewModel: ProductReviewListViewModel,
    onBack: () -> Unit,
    onUserClick: (Long) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val toast = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so effect collection restarts only when a different view model is
    // passed in. ProductReviewToastCollector is given the toast holder, and the effect below shows
    // whatever non-null message lands in it.
    LaunchedEffect(viewModel) { viewModel.effect.collect(ProductReviewToastCollector(toast)) }
    // Keyed on the message. A new message cancels a snackbar still on screen and shows the new
    // one. Because the holder is reset to null after the snackbar closes, the same text sent again
    // changes the key from null and shows again.
    LaunchedEffect(toast.value) {
        toast.value?.let {
            snackbarHostState.showSnackbar(it)
            toast.value = null
        }
    }
    // The title count comes from state.allTotal, not from reviews.size. It can therefore show the
    // full total while only the first page is loaded.
    AppPageScaffold(
        title = "商品评价(${state.allTotal})",
        pagePath = AppRoutes.productReviews(state.productId),
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(AppColors.surface)) {
            // Each ReviewFilter entry becomes a chip in a horizontally scrolling row. The selected
            // chip is bold on the gold background, and tapping any chip sends SelectFilter with
            // that entry.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(AppSpacing.medium), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                ReviewFilter.entries.forEach { filter ->
                    val selected = filter == state.filter
                    Text(
                        filter.label,
                        color = if (selected) ReviewText else ReviewSub,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.clip(AppShapes.pill).background(if (selected) ReviewGold else AppColors.background)
                            .clickable { viewModel.sendEvent(ProductReviewListEvent.SelectFilter(filter)) }
                            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                    )
                }
            }
            Box(Modifier.fillMaxSize()) {
                // The order of the branches matters. The spinner and the retry button only replace
                // the list while no reviews are held. Once a page is shown, later loading or
                // errors leave the list visible, and the footer below reports append errors.
                when {
                    state.loading && state.reviews.isEmpty() -> CircularProgressIndicator(color = ReviewGold, modifier = Modifier.align(Alignment.Center))
                    state.error != null && state.reviews.isEmpty() -> TextButton(
                        onClick = { viewModel.sendEvent(ProductReviewListEvent.Retry) },
                        modifier = Modifier.align(Alignment.Center),
                        content = retryLoadLabel,
                    )
                    state.reviews.isEmpty() -> Text("暂无评价", color = ReviewSub, modifier = Modifier.align(Alignment.Center).testTag("reviews_empty"))
                    else -> LazyColumn(Modifier.fillMaxSize()) {
                        // Items are keyed by review id, so rows keep their state as pages are
                        // appended. LazyColumn rejects duplicate keys, so ids must be unique
                        // across all loaded pages.
                        items(state.reviews.size, key = { state.reviews[it].id }) { index ->
                            ReviewItemContent(index, state.reviews, onUserClick, preview)
                        }
                        // The footer exists only while hasMore is true. Its effect is keyed on
                        // state.page, so LoadMore is sent when the footer first enters composition
                        // and again each time the page changes while it is still composed. For
                        // example, page 1 is scrolled to the end, LoadMore is sent, page becomes 2
                        // with the footer still visible, and LoadMore is sent again. After an
                        // append error the text shows the error, and no new request follows until
                        // the page changes or the footer is composed again.
                        if (state.hasMore) item {
                            LaunchedEffect(state.page) { viewModel.sendEvent(ProductReviewListEvent.LoadMore) }
                            Text(state.appendError ?: "加载中…", color = ReviewSub, style = AppTypography.hint, modifier = Modifier.padding(AppSpacing.medium))
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn after the scaffold, so it sits above the page. Dismissing it clears the
    // holder, which hides it.
    preview.value?.let { (images, index) ->
        ZoomableImagePreviewDialog(images = images, initialPage = index, onDismiss = { preview.value = null })
    }
}

/**
 * Draws one review. Tapping the avatar and name row calls onUserClick, and tapping a thumbnail
 * passes that image's index in review.images to onImagePreview.
 */
@Composable
internal fun ReviewCard(review: ProductReview, onUserClick: () -> Unit, onImagePreview: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(AppSpacing.medium), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Row(Modifier.clickable(onClick = onUserClick), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = review.avatarUrl, contentDescription = review.userName, modifier = Modifier.size(32.dp).clip(AppShapes.pill))
            Column(Modifier.padding(start = AppSpacing.small)) {
                Text(review.userName, color = ReviewText)
                // The score is clamped to 0..5 before repeating the star, so a score of 7 shows
                // five stars and -1 shows none. The date follows as createdAt holds it.
                Text("${"★".repeat(review.score.coerceIn(0, 5))} ${review.createdAt}", color = ReviewSub, style = AppTypography.hint)
            }
        }
        Text(review.content, color = ReviewText, style = AppTypography.body)
        // The thumbnail row is emitted only when the review has images, so a review without images
        // leaves no empty gap.
        if (review.images.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                review.images.forEachIndexed { index, url ->
                    AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(72.dp).clip(AppShapes.card).clickable { onImagePreview(index) })
                }
            }
        }
        // The SKU and merchant reply lines appear only for non-blank values. An empty string
        // therefore means absent, not an empty line.
        if (review.sku.isNotBlank()) Text(review.sku, color = ReviewSub, style = AppTypography.hint)
        if (review.merchantReply.isNotBlank()) {
            Text("商家回复：${review.merchantReply}", color = ReviewSub, style = AppTypography.hint, modifier = Modifier.fillMaxWidth().background(AppColors.background).padding(AppSpacing.small))
        }
    }
}

/**
 * Keeps all form state in remembered holders instead of a view model, so the state lives only as
 * long as this composition. uploadPickedImage and publishReviewSubmit receive those holders and
 * update them directly from coroutines in the composition scope.
 */
@Composable
fun PublishReviewScreen(
    orderNo: String,
    productId: Long,
    name: String,
    image: String,
    sku: String,
    rating: Int,
    orderRepository: OrderRepository,
    uploadImage: suspend (ByteArray, String, String) -> ApiResult<String>,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val imagePicker = remember { ImagePicker() }
    val content = remember { mutableStateOf("") }
    // The two message channels mark "no message" differently: toast uses an empty string and
    // uploadToast uses null. The effect below handles both.
    val toast = remember { mutableStateOf("") }
    val uploadToast = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // The incoming rating seeds the product score only when it lies in 1..5. Rating 3 starts at 3,
    // while 0 or 6 start at 5. The service and logistics scores always start at 5.
    val productScore = remember { mutableIntStateOf(rating.takeIf { it in 1..5 } ?: 5) }
    val serviceScore = remember { mutableIntStateOf(5) }
    val logisticsScore = remember { mutableIntStateOf(5) }
    val anonymous = remember { mutableStateOf(false) }
    val images = remember { mutableStateOf(emptyList<String>()) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on both messages. A non-blank toast wins over uploadToast, and both are cleared after
    // the snackbar closes. So if toast is "a" and uploadToast is "b" at once, only "a" is shown
    // and "b" is dropped.
    LaunchedEffect(toast.value, uploadToast.value) {
        val message = toast.value.ifBlank { uploadToast.value.orEmpty() }
        if (message.isNotBlank()) {
            snackbarHostState.showSnackbar(message)
            toast.value = ""
            uploadToast.value = null
        }
    }
    // pagePath rebuilds the route from every argument this screen was opened with.
    AppPageScaffold(
        title = "发表评价",
        pagePath = AppRoutes.publishReview(orderNo, productId, name, image, sku, rating),
        onBack = onBack,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).background(AppColors.surface).verticalScroll(rememberScrollState()).padding(AppSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = image, contentDescription = name, modifier = Modifier.size(56.dp).clip(AppShapes.card))
                Column(Modifier.padding(start = AppSpacing.small)) {
                    Text(name, color = ReviewText)
                    if (sku.isNotBlank()) Text(sku, color = ReviewSub, style = AppTypography.hint)
                }
            }
            // Each ScoreRow writes its star taps straight into the given MutableIntState. The tag
            // only makes its test tags distinct.
            ScoreRow("商品评分", productScore, "product")
            ScoreRow("服务评分", serviceScore, "service")
            ScoreRow("物流评分", logisticsScore, "logistics")
            AppTextField(
                value = content.value,
                onValueChange = { content.value = it },
                modifier = Modifier.fillMaxWidth().testTag("review_content"),
                placeholder = "分享你的使用感受吧",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
                images.value.forEach { url -> AsyncImage(model = url, contentDescription = null, modifier = Modifier.size(64.dp).clip(AppShapes.card)) }
                // The add button disappears once nine images are held and is disabled during an
                // upload, so only one upload runs at a time. The upload runs in
                // rememberCoroutineScope and is cancelled if the screen leaves composition.
                if (images.value.size < 9) {
                    TextButton(
                        onClick = { scope.launch { uploadPickedImage(imagePicker, uploadImage, uploading, images, uploadToast) } },
                        enabled = !uploading.value,
                    ) { Text(if (uploading.value) "上传中…" else "+ 添加图片", color = ReviewSub) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = anonymous.value, onCheckedChange = { anonymous.value = it })
                Text("匿名评价", color = ReviewText)
            }
            // Submitting is blocked during an upload as well as during a submit, so the images
            // list sent with the review cannot change mid-request.
            AppPrimaryButton(
                text = if (submitting.value) "提交中…" else "提交评价",
                onClick = {
                    scope.launch {
                        publishReviewSubmit(
                            orderRepository, orderNo, productId, sku, onSubmitted, content, toast, submitting,
                            productScore, serviceScore, logisticsScore, anonymous, images,
                        )
                    }
                },
                enabled = !submitting.value && !uploading.value,
                testTag = "review_submit",
            )
        }
    }
}

/**
 * Draws five tappable stars. Tapping star n sets the score to n, and stars up to the score are
 * gold while the rest use the divider colour. With a score of 3, stars 1 to 3 are gold and 4 and 5
 * are grey. No tap can set 0.
 */
@Composable
private fun ScoreRow(label: String, score: MutableIntState, tag: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ReviewText, modifier = Modifier.padding(end = AppSpacing.medium))
        (1..5).forEach { star ->
            Text(
                "★",
                color = if (star <= score.intValue) ReviewGold else ReviewDivider,
                style = AppTypography.sectionTitle,
                modifier = Modifier.clickable { score.intValue = star }.padding(horizontal = AppSpacing.tiny).testTag("review_${tag}_star_$star"),
            )
        }
    }
}
