/*
 * Builds the app's page chrome in Compose: a top bar with a back or home button, a centered title
 * and a right-hand action row, plus a page scaffold that hosts that bar. AppTopBar takes every
 * size either from its own parameters (legacy variant) or from an AppTopBarLayout. It then stacks
 * a left slot, a full-width center box and a right row inside one Box. AppPageScaffold either
 * wraps the bar in a Material3 Scaffold capped to a maximum width, or hands off to
 * ControlledAppPageScaffold when a design width or system-bar settings are given. That path draws
 * its own status and navigation bar spacers and rescales density so a fixed design width fits the
 * screen. The top-level helper functions hold the width, inset, scale and height arithmetic as
 * plain functions that can be called without composing.
 */
package com.garderex.userapp.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.navigation.AppNavigator
import com.garderex.userapp.navigation.EmptyAppNavigator
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_product_home_vector
import userapp.shared.generated.resources.figma_settings_back_vector

/**
 * Navigator that AppTopBar uses for home and back behavior; when no provider is present,
 * EmptyAppNavigator is returned, and because the local is static, providing a new value recomposes
 * everything under the provider.
 */
val LocalAppNavigator = staticCompositionLocalOf<AppNavigator> { EmptyAppNavigator }
/**
 * Current user id, null when nothing provides it; a null id never matches the copy set below, so
 * title path copying stays off.
 */
val LocalCurrentUserId = staticCompositionLocalOf<Long?> { null }

// Users allowed to copy the page path by tapping the title.
private val PagePathCopyUserIds = setOf(5L, 23534L, 56428L)

/**
 * Safe-area insets reported by the host; ControlledAppPageScaffold converts their top and bottom
 * to dp and takes the larger of each and Compose's own system-bar insets.
 */
val LocalAppHostSafeAreaInsets = staticCompositionLocalOf { AppHostSafeAreaInsets() }

/**
 * Both conditions must hold: user 5 with a blank path gets false, and a null userId always gets
 * false because the set holds only non-null values.
 */
fun canCopyPagePath(
    userId: Long?,
    pagePath: String
): Boolean = userId in PagePathCopyUserIds && pagePath.isNotBlank()

/**
 * Draws the top bar. With the default legacy layout, heights and slot widths come from
 * contentHeight, leftSlotWidth and rightSlotWidth, the right row gets a fixed 12dp end padding and
 * the title is SemiBold. Any other variant ignores those parameters and reads every value from
 * layout. The navigation button resolves its action through navigate below, and the title area
 * copies pagePath to the clipboard when copyEnabled holds.
 */
@Composable
fun AppTopBar(
    title: String,
    pagePath: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    colors: AppTopBarColors = AppTopBarDefaults.colors(),
    backgroundBrush: Brush? = null,
    contentHeight: Dp = AppTopBarDefaults.Height,
    leftSlotWidth: Dp = contentHeight,
    rightSlotWidth: Dp = AppTopBarDefaults.SideSlotWidth,
    includeStatusBarPadding: Boolean = true,
    leftContentHandlesClick: Boolean = false,
    leftContent: (@Composable BoxScope.() -> Unit)? = null,
    leadingContent: (@Composable RowScope.() -> Unit)? = null,
    centerContent: (@Composable BoxScope.(title: String) -> Unit)? = null,
    copyPathOnCenterClick: Boolean = true,
    rightContent: (@Composable RowScope.() -> Unit)? = null,
    layout: AppTopBarLayout = AppTopBarDefaults.LegacyLayout
) {
    val navigator = LocalAppNavigator.current
    val backDispatcher = LocalAppBackDispatcher.current
    val clipboardManager = LocalClipboardManager.current
    // The caller can veto copying with copyPathOnCenterClick; otherwise copying depends only on
    // the current user and a non-blank path.
    val copyEnabled =
        copyPathOnCenterClick && canCopyPagePath(LocalCurrentUserId.current, pagePath)
    // Used only by the title's click; each navigation button remembers its own interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    val isLegacyVariant = layout.variant == AppTopBarVariant.Legacy
    val baseContentHeight = if (isLegacyVariant) {
        contentHeight
    } else {
        layout.contentHeight
    }
    // Only an sp line height can be converted with toDp below, so an unspecified or em value from
    // layout falls back to the page title style's line height.
    val titleLineHeight = if (layout.titleLineHeight.isSp) {
        layout.titleLineHeight
    } else {
        AppTypography.pageTitle.lineHeight
    }
    val titleMinHeight = with(LocalDensity.current) { titleLineHeight.toDp() }
    // The row never gets shorter than one title line plus AppSpacing.small, so large text grows
    // the bar: a 40dp content height with a 36dp line and 8dp spacing yields 44dp.
    val rowContentHeight = maxOf(
        baseContentHeight,
        titleMinHeight + AppSpacing.small
    )
    val resolvedLeftSlotWidth = if (isLegacyVariant) {
        leftSlotWidth
    } else {
        layout.leftSlotWidth
    }
    val resolvedRightSlotWidth = if (isLegacyVariant) {
        rightSlotWidth
    } else {
        layout.rightSlotWidth
    }
    // Non-legacy layouts use the configured touch size; legacy with leading content uses a square
    // of the row height; legacy without it fills the whole left slot.
    val navigationTouchWidth = appTopBarNavigationTouchWidth(
        useLegacyLayout = isLegacyVariant,
        hasLeadingContent = leadingContent != null,
        contentHeight = rowContentHeight,
        leftSlotWidth = resolvedLeftSlotWidth,
        configuredTouchSize = layout.navigationTouchSize
    )
    // In legacy mode the touch target spans the full row height; layouts use the square configured
    // size.
    val navigationTouchHeight = if (isLegacyVariant) {
        rowContentHeight
    } else {
        layout.navigationTouchSize
    }
    // Legacy bars run edge to edge; layouts may inset all three regions horizontally.
    val horizontalContentPadding = if (isLegacyVariant) {
        0.dp
    } else {
        layout.horizontalPadding
    }
    val rightContentEndPadding = if (isLegacyVariant) {
        12.dp
    } else {
        layout.rightContentEndPadding
    }
    // Both sides of the title use the larger slot width, so the title stays centered on the bar
    // even when the slots differ: left 44dp and right 88dp give 88dp padding on each side.
    val centerContentInset = appTopBarCenterInset(
        leftSlotWidth = resolvedLeftSlotWidth,
        rightSlotWidth = resolvedRightSlotWidth
    )
    // The home icon is only shown when no back handler is registered.
    val isHomeRoute = navigator.shouldShowHomeIcon && !backDispatcher.hasHandlers
    // Priority order: on the home route the app resets to "main" and any onBack is ignored;
    // otherwise the caller's onBack runs; otherwise the back dispatcher gets the navigator's back as its
    // fallback. Keying on all four inputs keeps the lambda from calling a stale navigator, handler
    // or callback.
    val navigate: () -> Unit = remember(isHomeRoute, navigator, onBack, backDispatcher) {
        {
            if (isHomeRoute) {
                navigator.resetTo("main")
            } else if (onBack != null) {
                onBack()
            } else {
                backDispatcher.handleBack(AppTopBarBackNavigation(navigator))
            }
        }
    }
    // Both navigation buttons call the action returned here, not navigate directly.
    val handleBack = rememberPageBackAction(navigate)
    // Rebuilt when the path or clipboard manager changes, so a tap never copies a previous page's
    // path.
    val clipboardPagePath = remember(clipboardManager, pagePath) {
        {
            clipboardManager.setText(AnnotatedString(pagePath))
            Unit
        }
    }

    // The caller's modifier comes first, so any padding it adds sits outside the background; a
    // non-null brush replaces containerColor entirely.
    val backgroundModifier = modifier
        .fillMaxWidth()
        .then(
            if (backgroundBrush == null) {
                Modifier.background(colors.containerColor)
            } else {
                Modifier.background(backgroundBrush)
            }
        )

    // Status bar padding is applied after the background, so the background also fills the status
    // bar area; ControlledAppPageScaffold turns this off because it draws its own status bar
    // spacer.
    Column(
        modifier = if (includeStatusBarPadding) {
            backgroundModifier.statusBarsPadding()
        } else {
            backgroundModifier
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This fixed-height box holds the three regions and lets the optional divider overlay its
        // bottom edge without adding height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowContentHeight),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalContentPadding),
                contentAlignment = Alignment.Center
            ) {
                // Without leadingContent the left slot is a single centered button that may show
                // leftContent; with it, the button starts a Row followed by leadingContent, and
                // leftContent is not used. zIndex 1 draws the side slots above the center box,
                // which is declared later and spans the full width.
                if (leadingContent == null) {
                    Box(
                        modifier = Modifier
                            .zIndex(1f)
                            .align(Alignment.CenterStart)
                            .width(resolvedLeftSlotWidth)
                            .height(rowContentHeight),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .width(navigationTouchWidth)
                                .height(navigationTouchHeight)
                                .then(
                                    if (leftContentHandlesClick && !isHomeRoute) {
                                        Modifier
                                    } else {
                                        // indication = null means the tap shows no ripple or other
                                        // visual feedback.
                                        Modifier.clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            onClick = handleBack
                                        )
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The home icon takes priority over custom leftContent; otherwise
                            // leftContent, when given, replaces the default back icon.
                            when {
                                isHomeRoute -> DefaultHomeIcon(
                                    color = colors.navigationIconColor,
                                    size = layout.navigationIconSize
                                )
                                leftContent == null -> DefaultBackIcon(
                                    color = colors.navigationIconColor,
                                    size = layout.navigationIconSize
                                )
                                else -> leftContent()
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .zIndex(1f)
                            .align(Alignment.CenterStart)
                            .width(resolvedLeftSlotWidth)
                            .height(rowContentHeight),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This button is always clickable; leftContentHandlesClick is not checked
                        // on the leading-content path.
                        Box(
                            modifier = Modifier
                                .width(navigationTouchWidth)
                                .height(navigationTouchHeight)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = handleBack
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isHomeRoute) {
                                DefaultHomeIcon(
                                    color = colors.navigationIconColor,
                                    size = layout.navigationIconSize
                                )
                            } else {
                                DefaultBackIcon(
                                    color = colors.navigationIconColor,
                                    size = layout.navigationIconSize
                                )
                            }
                        }
                        leadingContent()
                    }
                }
                // The copy click covers the whole inset center area, not only the title text, so a
                // tap beside a short title still copies the path.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowContentHeight)
                        .padding(horizontal = centerContentInset)
                        .then(
                            if (copyEnabled) {
                                Modifier.clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = clipboardPagePath
                                )
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Legacy keeps the page title style's size, forces SemiBold and leaves the
                    // line height unspecified so the style's own value applies; other variants
                    // take size, line height and weight from layout. The title is always one line,
                    // ellipsized.
                    if (centerContent == null) {
                        Text(
                            text = title,
                            color = colors.titleColor,
                            style = AppTypography.pageTitle,
                            fontSize = if (isLegacyVariant) {
                                AppTypography.pageTitle.fontSize
                            } else {
                                layout.titleFontSize
                            },
                            lineHeight = if (isLegacyVariant) {
                                TextUnit.Unspecified
                            } else {
                                layout.titleLineHeight
                            },
                            fontWeight = if (isLegacyVariant) {
                                FontWeight.SemiBold
                            } else {
                                layout.titleFontWeight
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // Custom center content receives the title and replaces the default text,
                        // but it still sits inside the inset, clickable box.
                        centerContent(title)
                    }
                }
                // The end padding is inside the widthIn cap, so an 88dp right slot with 12dp
                // padding leaves 76dp for actions.
                Row(
                    modifier = Modifier
                        .zIndex(1f)
                        .align(Alignment.CenterEnd)
                        .height(rowContentHeight)
                        .widthIn(max = resolvedRightSlotWidth)
                        .padding(end = rightContentEndPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    rightContent?.invoke(this)
                }
            }
            // Copied to a local so the null check smart-casts; the divider is drawn over the
            // bottom of the row instead of below it.
            val dividerColor = layout.dividerColor
            if (dividerColor != null) {
                Spacer(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(AppBorders.divider)
                        .background(dividerColor)
                )
            }
        }
    }
}

/**
 * Back icon tinted with the navigation color at the layout's icon size, with a fixed accessibility
 * label.
 */
@Composable
private fun DefaultBackIcon(
    color: Color,
    size: Dp = 24.dp
) {
    Image(
        painter = painterResource(Res.drawable.figma_settings_back_vector),
        contentDescription = "\u8fd4\u56de",
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(color)
    )
}

/**
 * Drawn at 80% of the given size, so a 24dp slot shows a 19.2dp icon, smaller than the back icon
 * at the same setting.
 */
@Composable
private fun DefaultHomeIcon(
    color: Color,
    size: Dp = 24.dp
) {
    Image(
        painter = painterResource(Res.drawable.figma_product_home_vector),
        contentDescription = "\u9996\u9875",
        modifier = Modifier.size(size * 0.8f),
        colorFilter = ColorFilter.tint(color)
    )
}

/**
 * Page scaffold. A non-null designWidth or systemBars sends the call to ControlledAppPageScaffold.
 * Otherwise a Material3 Scaffold is capped to maxContentWidth and centered in a full-size box
 * painted with containerColor, so on wide screens the side margins show that color.
 */
@Composable
fun AppPageScaffold(
    title: String,
    pagePath: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    colors: AppTopBarColors = AppTopBarDefaults.colors(),
    backgroundBrush: Brush? = null,
    topBarHeight: Dp = AppTopBarDefaults.Height,
    leftSlotWidth: Dp = topBarHeight,
    containerColor: Color = Color.White,
    leftContent: (@Composable BoxScope.() -> Unit)? = null,
    leadingContent: (@Composable RowScope.() -> Unit)? = null,
    centerContent: (@Composable BoxScope.(title: String) -> Unit)? = null,
    copyPathOnCenterClick: Boolean = true,
    rightContent: (@Composable RowScope.() -> Unit)? = null,
    topBarLayout: AppTopBarLayout = AppTopBarDefaults.LegacyLayout,
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    contentWindowInsets: WindowInsets? = null,
    designWidth: Dp? = null,
    maxContentWidth: Dp? = AppSizes.pageMaxContentWidth,
    systemBars: AppPageSystemBars? = null,
    content: @Composable (PaddingValues) -> Unit
) {
    if (designWidth != null || systemBars != null) {
        // Null insets become zero insets here, so controlled pages get no content padding unless
        // the caller supplies some; null systemBars become a default AppPageSystemBars.
        ControlledAppPageScaffold(
            modifier = modifier,
            title = title,
            pagePath = pagePath,
            onBack = onBack,
            colors = colors,
            backgroundBrush = backgroundBrush,
            topBarHeight = topBarHeight,
            leftSlotWidth = leftSlotWidth,
            containerColor = containerColor,
            leftContent = leftContent,
            leadingContent = leadingContent,
            centerContent = centerContent,
            copyPathOnCenterClick = copyPathOnCenterClick,
            rightContent = rightContent,
            topBarLayout = topBarLayout,
            bottomBar = bottomBar,
            snackbarHost = snackbarHost,
            contentWindowInsets = contentWindowInsets
                ?: WindowInsets(0, 0, 0, 0),
            designWidth = designWidth,
            maxContentWidth = maxContentWidth,
            systemBars = systemBars ?: AppPageSystemBars(),
            content = content
        )
        return
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(containerColor),
        contentAlignment = Alignment.TopCenter
    ) {
        // The default path keeps the top bar's own status bar padding, and null insets fall back
        // to the Scaffold's default content insets.
        Scaffold(
            modifier = Modifier
                .appPageContentWidth(maxContentWidth)
                .fillMaxHeight(),
            topBar = {
                AppTopBar(
                    title = title,
                    pagePath = pagePath,
                    onBack = onBack,
                    colors = colors,
                    backgroundBrush = backgroundBrush,
                    contentHeight = topBarHeight,
                    leftSlotWidth = leftSlotWidth,
                    leftContentHandlesClick = false,
                    leftContent = leftContent,
                    leadingContent = leadingContent,
                    centerContent = centerContent,
                    copyPathOnCenterClick = copyPathOnCenterClick,
                    rightContent = rightContent,
                    layout = topBarLayout
                )
            },
            bottomBar = bottomBar,
            snackbarHost = snackbarHost,
            containerColor = containerColor,
            contentWindowInsets = contentWindowInsets
                ?: ScaffoldDefaults.contentWindowInsets,
            content = content
        )
    }
}

/**
 * Controlled layout: it computes the page width from the incoming constraints and scales density
 * so designWidth maps onto that width. It resolves the status and navigation bar heights from
 * Compose, host and minimum values, then stacks a status spacer, the page area and a navigation
 * spacer. Inside the page area, the top bar, the content with the snackbar overlaid and the bottom
 * bar are measured with the scaled density.
 */
@Composable
private fun ControlledAppPageScaffold(
    title: String,
    pagePath: String,
    modifier: Modifier,
    onBack: (() -> Unit)?,
    colors: AppTopBarColors,
    backgroundBrush: Brush?,
    topBarHeight: Dp,
    leftSlotWidth: Dp,
    containerColor: Color,
    leftContent: (@Composable BoxScope.() -> Unit)?,
    leadingContent: (@Composable RowScope.() -> Unit)?,
    centerContent: (@Composable BoxScope.(title: String) -> Unit)?,
    copyPathOnCenterClick: Boolean,
    rightContent: (@Composable RowScope.() -> Unit)?,
    topBarLayout: AppTopBarLayout,
    bottomBar: @Composable () -> Unit,
    snackbarHost: @Composable () -> Unit,
    contentWindowInsets: WindowInsets,
    designWidth: Dp?,
    maxContentWidth: Dp?,
    systemBars: AppPageSystemBars,
    content: @Composable (PaddingValues) -> Unit
) {
    // The unscaled density is captured before it is overridden below; it converts host insets, and
    // the system-bar spacers are drawn outside the override, so their heights stay in real dp.
    val density = LocalDensity.current
    val hostInsets = LocalAppHostSafeAreaInsets.current
    // Zero or negative widths throw IllegalArgumentException before anything is laid out.
    require(designWidth == null || designWidth > 0.dp) { "designWidth must be greater than zero" }
    require(maxContentWidth == null || maxContentWidth > 0.dp) { "maxContentWidth must be greater than zero" }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The page is never wider than designWidth, so the scale below is at most 1 and only
        // shrinks: 300dp available with a 375dp design gives a 300dp page and scale 0.8.
        val pageWidth = appPageFrameWidth(
            availableWidth = maxWidth,
            designWidth = designWidth,
            maxContentWidth = maxContentWidth
        )
        val designScale = appDesignWidthScale(pageWidth, designWidth)
        // Rebuilt only when the base density or the scale changes.
        val scaledDensity = remember(density, designScale) {
            appDesignDensity(density, designScale)
        }
        // An excluded bar is 0dp; an included one is the larger inset, floored at the minimum:
        // Compose 24dp, host 0dp and minimum 20dp give 24dp.
        val statusBarHeight = resolveSystemBarHeight(
            included = systemBars.includeStatusBar,
            minimum = systemBars.minStatusBarHeight,
            inset = resolveSystemBarInset(
                composeInset = WindowInsets.statusBars
                    .asPaddingValues()
                    .calculateTopPadding(),
                hostInset = appHostInsetToLocal(hostInsets.top, density)
            )
        )
        val navigationBarHeight = resolveSystemBarHeight(
            included = systemBars.includeNavigationBar,
            minimum = systemBars.minNavigationBarHeight,
            inset = resolveSystemBarInset(
                composeInset = WindowInsets.navigationBars
                    .asPaddingValues()
                    .calculateBottomPadding(),
                hostInset = appHostInsetToLocal(
                    hostInsets.bottom,
                    density
                )
            )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(containerColor)
        ) {
            // Omitted entirely when the height resolves to zero, so no empty node takes part in
            // the column.
            if (statusBarHeight > 0.dp) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(statusBarHeight)
                        .background(systemBars.statusBarColor)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopCenter
            ) {
                // Converted before the scaled density is provided, so content padding is in
                // unscaled dp.
                val insets = contentWindowInsets.asPaddingValues()
                Box(
                    modifier = Modifier
                        .width(pageWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Everything inside, including the top bar's sizes and text, is measured with
                    // the scaled density.
                    CompositionLocalProvider(LocalDensity provides scaledDensity) {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // Status bar padding is off because the spacer above already reserves
                            // that area.
                            AppTopBar(
                                title = title,
                                pagePath = pagePath,
                                onBack = onBack,
                                colors = colors,
                                backgroundBrush = backgroundBrush,
                                contentHeight = topBarHeight,
                                leftSlotWidth = leftSlotWidth,
                                includeStatusBarPadding = false,
                                leftContentHandlesClick = false,
                                leftContent = leftContent,
                                leadingContent = leadingContent,
                                centerContent = centerContent,
                                copyPathOnCenterClick = copyPathOnCenterClick,
                                rightContent = rightContent,
                                layout = topBarLayout
                            )
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The snackbar host is drawn after the content in the same box, so
                                // it overlays the content's bottom edge; the bottom bar sits below
                                // this box instead.
                                content(insets)
                                Box(
                                    modifier = Modifier.align(Alignment.BottomCenter),
                                    contentAlignment = Alignment.BottomCenter
                                ) {
                                    snackbarHost()
                                }
                            }
                            bottomBar()
                        }
                    }
                }
            }

            // Mirrors the status bar spacer at the bottom, in unscaled dp and the configured
            // navigation bar color.
            if (navigationBarHeight > 0.dp) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(navigationBarHeight)
                        .background(systemBars.navigationBarColor)
                )
            }
        }
    }
}

/**
 * Returns the smallest of the available width and whichever limits are non-null: 800dp available,
 * 600dp max and 375dp design give 375dp; with both limits null, the available width is returned
 * unchanged.
 */
fun appPageFrameWidth(
    availableWidth: Dp,
    designWidth: Dp?,
    maxContentWidth: Dp?
): Dp {
    var width = availableWidth
    maxContentWidth?.let { width = minOf(width, it) }
    designWidth?.let { width = minOf(width, it) }
    return width
}

/**
 * With a cap, widthIn limits the maximum and fillMaxWidth then fills up to it; without one, the
 * full width is used.
 */
private fun Modifier.appPageContentWidth(maxContentWidth: Dp?): Modifier =
    maxContentWidth?.let {
        widthIn(max = it).fillMaxWidth()
    } ?: fillMaxWidth()

/**
 * Convenience form with default colors, the legacy layout, status bar padding and path copying
 * left on.
 */
@Composable
fun AppPageTopBar(
    title: String,
    pagePath: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null
) = AppTopBar(
    title = title,
    pagePath = pagePath,
    modifier = modifier,
    onBack = onBack
)

/**
 * The larger slot width, applied to both sides of the title so it stays centered.
 */
fun appTopBarCenterInset(
    leftSlotWidth: Dp,
    rightSlotWidth: Dp
): Dp = maxOf(leftSlotWidth, rightSlotWidth)

/**
 * An included bar gets at least the minimum even when the platform reports no inset (minimum 20dp,
 * inset 0dp gives 20dp); an excluded bar is always 0dp.
 */
fun resolveSystemBarHeight(
    included: Boolean,
    minimum: Dp,
    inset: Dp
): Dp = if (included) maxOf(minimum, inset) else 0.dp

/**
 * Takes the larger value so that neither source under-reports the space a system bar uses.
 */
fun resolveSystemBarInset(
    composeInset: Dp,
    hostInset: Dp
): Dp = maxOf(composeInset, hostInset)

/**
 * Sums the region heights; an empty list gives 0dp.
 */
fun fixedRegionHeight(regions: List<Dp>): Dp =
    regions.fold(0.dp) { total, region -> total + region }

/**
 * Returns the ratio of widths as a Float: 300dp available over 375dp design gives 0.8, and a null
 * designWidth means no scaling (1). Zero or negative design widths throw before the division.
 */
fun appDesignWidthScale(
    availableWidth: Dp,
    designWidth: Dp?
): Float {
    if (designWidth == null) return 1f
    require(designWidth > 0.dp) { "designWidth must be greater than zero" }
    return availableWidth / designWidth
}

/**
 * Legacy without leading content fills the slot: content height 44dp and slot 56dp give 56dp,
 * while the same legacy bar with leading content gives 44dp.
 */
fun appTopBarNavigationTouchWidth(
    useLegacyLayout: Boolean,
    hasLeadingContent: Boolean,
    contentHeight: Dp,
    leftSlotWidth: Dp,
    configuredTouchSize: Dp
): Dp = when {
    !useLegacyLayout -> configuredTouchSize
    hasLeadingContent -> contentHeight
    else -> leftSlotWidth
}
