/*
 * Draws a draggable floating button that opens a fan of five icons and glides back to the right
 * edge when released. All placement works in pixels from one anchor, the button's top-left corner
 * in anchorLeft/anchorTop. The mask, panel and items are positioned from that anchor, and
 * animateFloatAsState smooths it only while snapping is set. Drag and tap share the button: a
 * finished drag sets suppressTap, which blocks taps for MASK_ANIM_MS so the release does not
 * toggle the menu. Each item runs its own staggered enter and exit animation, keyed on expanded.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.qs_jj_icon
import userapp.shared.generated.resources.qs_mc_icon
import userapp.shared.generated.resources.qs_tl_icon
import userapp.shared.generated.resources.qs_jg_icon
import userapp.shared.generated.resources.qs_zl_icon
import userapp.shared.generated.resources.qs_kj_icon
import userapp.shared.generated.resources.qs_menu_bg
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** 各子项依次展开的延迟；收起时倒序使用 */
private val ITEM_ENTER_DELAYS_MS = listOf(20, 70, 120, 170, 220)

/**
 * Length of each item's grow-in. With the largest enter delay of 220 ms, the last item settles
 * about 540 ms after opening.
 */
private const val ITEM_ANIM_MS = 320
/**
 * Shorter shrink-out for an item, started after its reversed delay.
 */
private const val ITEM_EXIT_ANIM_MS = 200

/** 略带回弹的缓出曲线 */
internal val QsEaseOutBack = CubicBezierEasing(0.34f, 1.18f, 0.64f, 1.0f)

/**
 * Shared timing for the mask fade, the anchor glide, the button shrink and both timers that clear
 * snapping and suppressTap.
 */
private const val MASK_ANIM_MS = 280
/**
 * The panel's scale-in runs 60 ms past its 280 ms fade-in.
 */
private const val PANEL_ANIM_MS = 340

/**
 * Pairs an icon with its tap callback. The list position decides the angle and both animation
 * delays.
 */
private data class QuickServiceItem(
    val icon: DrawableResource,
    val onClick: () -> Unit,
)

/**
 * 可拖动的快捷服务悬浮按钮：
 *   - 点击展开/收起扇形菜单，菜单外壳贴在按钮左侧；
 *   - 拖动结束后按钮吸附回右侧边缘。
 */
@Composable
fun QuickServiceFloat(
    onStoreGold: () -> Unit,
    onSellMetal: () -> Unit,
    onMetalExchange: () -> Unit,
    onCustomFactory: () -> Unit,
    onTransferGold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Whether the fan is open. The mask, panel, items, button shrink and clamp bounds all read it.
     */
    var expanded by remember { mutableStateOf(false) }
    /**
     * True only between drag start and drag end or cancel. It enlarges the button to 1.08.
     */
    var pressed by remember { mutableStateOf(false) }
    /**
     * While true, the anchor glides over MASK_ANIM_MS instead of jumping. snapToRightEdge sets it;
     * drag start or the effect below clears it.
     */
    var snapping by remember { mutableStateOf(false) }
    /**
     * Set at every drag end or cancel. It blocks the button's tap toggle and item clicks until the
     * timer below clears it.
     */
    var suppressTap by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    /**
     * Extra scale multiplied into the button. It is 1 when closed and 0.9 when open.
     */
    val triggerPop = remember { Animatable(1f) }

    /**
     * Keyed on all five callbacks, so new lambdas from the caller rebuild the list. Order must
     * match angles, with index 0 as the top entry.
     */
    val items = remember(onStoreGold, onSellMetal, onMetalExchange, onCustomFactory, onTransferGold) {
        listOf(
            QuickServiceItem(Res.drawable.qs_jj_icon, onStoreGold),
            QuickServiceItem(Res.drawable.qs_mc_icon, onSellMetal),
            QuickServiceItem(Res.drawable.qs_tl_icon, onMetalExchange),
            QuickServiceItem(Res.drawable.qs_jg_icon, onCustomFactory),
            QuickServiceItem(Res.drawable.qs_zl_icon, onTransferGold),
        )
    }

    // 角度从上到下：上方两个向上斜（-82/-41）、中间一个水平（0）、下方两个向下斜（41/82）
    val angles = listOf(-82.0, -41.0, 0.0, 41.0, 82.0)

    /**
     * Distance from the button centre to each item centre.
     */
    val spanRadius = with(density) { 65.dp.toPx() }
    /**
     * Half the 59dp button, so the arc is measured from the button's vertical centre line.
     */
    val spanCenterX = with(density) { 29.5.dp.toPx() }
    /**
     * Subtracted to turn a centre point into an item's corner.
     */
    val itemCenterRadius = with(density) { 17.5.dp.toPx() } // 35/2

    val buttonSize = 59.dp

    // 预展开的菜单容器（按钮"右对齐"放在容器内）
    val expandedMenuWidth = 190.dp
    /**
     * The button is right-aligned and vertically centred in this box. That leaves 131dp to its
     * left and 105.5dp above and below it.
     */
    val expandedMenuHeight = 270.dp
    val bgWidth = 124.dp
    val bgHeight = 210.dp

    // 边距：按钮与屏幕边缘的最小间距、底部预留高度
    val edgePaddingPx = with(density) { 3.dp.toPx() }
    /**
     * Keeps the button at least 100dp above the bottom. coerceIn throws on an empty range, so the
     * anchor bounds assume a height of at least 162dp.
     */
    val bottomInsetPx = with(density) { 100.dp.toPx() }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Measured from the space the caller's modifier gives, not necessarily the physical
        // screen.
        val screenWidthPx = with(density) { maxWidth.toPx() }
        val screenHeightPx = with(density) { maxHeight.toPx() }
        val buttonSizePx = with(density) { buttonSize.toPx() }
        val expandedWidthPx = with(density) { expandedMenuWidth.toPx() }
        val expandedHeightPx = with(density) { expandedMenuHeight.toPx() }
        val initialTopPx = with(density) { 300.dp.toPx() }

        // 按钮左上角位置：默认贴右边缘
        var anchorLeft by remember(screenWidthPx) {
            // Keyed on width, so a width change drops any dragged position and returns the button
            // to the right edge.
            mutableFloatStateOf(screenWidthPx - buttonSizePx - edgePaddingPx)
        }
        // Keyed on height. It starts 300dp from the top unless that would cross the bottom inset.
        var anchorTop by remember(screenHeightPx) {
            mutableFloatStateOf(
                initialTopPx.coerceIn(edgePaddingPx, screenHeightPx - buttonSizePx - bottomInsetPx),
            )
        }

        // 吸附时平滑移动，拖动中直接跟手
        val anchorLeftAnim by animateFloatAsState(
            targetValue = anchorLeft,
            animationSpec = if (snapping) tween(MASK_ANIM_MS) else tween(0),
            label = "qsAnchorLeft",
        )
        // With tween(0) the value follows anchorTop at once, so a drag tracks the finger. Only
        // snapping produces a visible 280 ms glide.
        val anchorTopAnim by animateFloatAsState(
            targetValue = anchorTop,
            animationSpec = if (snapping) tween(MASK_ANIM_MS) else tween(0),
            label = "qsAnchorTop",
        )
        if (snapping) {
            // The keys change every frame of the glide, which restarts this effect. snapping
            // therefore drops only after both values have held still for MASK_ANIM_MS.
            LaunchedEffect(anchorLeftAnim, anchorTopAnim) {
                delay(MASK_ANIM_MS.toLong())
                snapping = false
            }
        }

        LaunchedEffect(expanded) {
            // Shrinks the button to 90% while open and restores it on close.
            triggerPop.animateTo(if (expanded) 0.9f else 1f, tween(MASK_ANIM_MS))
        }

        // 遮罩：展开时全屏捕获点击 → 收起
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(tween(MASK_ANIM_MS)),
            exit = fadeOut(tween(220)),
        ) {
            // Drawn before the panel and the button, so it sits beneath them and only taps landing
            // elsewhere collapse the menu.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Transparent)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { expanded = false })
                    },
            )
        }

        // 展开态外壳的左上角：按钮位于外壳右侧、垂直居中
        val panelOffsetX = anchorLeftAnim - (expandedWidthPx - buttonSizePx)
        // Example: for anchorTop 400dp the panel top is 400 − 105.5 = 294.5dp, which centres the
        // 59dp button in the 270dp box. The X offset likewise puts the button flush with the box's
        // right edge.
        val panelOffsetY = anchorTopAnim - (expandedHeightPx - buttonSizePx) / 2f

        // 展开后的菜单外壳（子项坐标全相对外壳左上角）
        AnimatedVisibility(
            visible = expanded,
            modifier = Modifier.offset { IntOffset(panelOffsetX.roundToInt(), panelOffsetY.roundToInt()) },
            enter = fadeIn(tween(MASK_ANIM_MS)) +
                scaleIn(
                    tween(PANEL_ANIM_MS, easing = QsEaseOutBack),
                    initialScale = 0.88f,
                    transformOrigin = TransformOrigin(1f, 0.5f),
                ),
            exit = fadeOut(tween(220)) +
                scaleOut(
                    tween(MASK_ANIM_MS, easing = FastOutSlowInEasing),
                    targetScale = 0.88f,
                    transformOrigin = TransformOrigin(1f, 0.5f),
                ),
        ) {
            // Every item offset below is in this box's coordinates.
            Box(Modifier.size(expandedMenuWidth, expandedMenuHeight)) {
                // 背景图贴在外壳右侧，垂直居中
                Image(
                    painter = painterResource(Res.drawable.qs_menu_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .size(bgWidth, bgHeight)
                        .align(Alignment.CenterEnd),
                    contentScale = ContentScale.FillBounds,
                )

                // 子项沿扇形弧分布，x 方向以外壳右侧为基准镜像
                angles.forEachIndexed { index, angle ->
                    val rad = angle * PI / 180.0
                    // Distance from the box's right edge to the item's right edge. At 0° it is
                    // 29.5 + 65 − 17.5 = 77dp.
                    val targetX = spanCenterX + cos(rad) * spanRadius - itemCenterRadius
                    // Box middle plus the arc offset. At −82° this gives 135 − 64.4 − 17.5 ≈ 53dp,
                    // the highest item.
                    val targetY = expandedHeightPx / 2f + spanRadius * sin(rad) - itemCenterRadius

                    // Exit delays are reversed relative to entry. Index 4 (bottom) starts leaving
                    // after 20 ms and index 0 after 220 ms.
                    QuickServiceMenuItem(
                        icon = items[index].icon,
                        expanded = expanded,
                        enterDelayMillis = ITEM_ENTER_DELAYS_MS[index],
                        exitDelayMillis = ITEM_ENTER_DELAYS_MS[ITEM_ENTER_DELAYS_MS.lastIndex - index],
                        modifier = Modifier
                            .size(35.dp)
                            .offset {
                                // Mirrors targetX against the right edge: 190 − 77 − 35 = 78dp at
                                // 0°. That puts the item centre at 95.5dp, exactly 65dp left of
                                // the button centre at 160.5dp.
                                IntOffset(
                                    (expandedWidthPx - targetX - itemCenterRadius * 2).roundToInt(),
                                    targetY.roundToInt(),
                                )
                            },
                        onClick = {
                            if (suppressTap) return@QuickServiceMenuItem
                            expanded = false
                            items[index].onClick()
                        },
                    )
                }
            }
        }

        // 把按钮位置限制在屏幕内；展开时按整个外壳的范围限制
        fun clampAnchor(x: Float, y: Float): Pair<Float, Float> {
            // When open, the whole panel box must stay inside the bounds. The limits are applied
            // to the panel corner and then shifted back to the button.
            if (expanded) {
                val shiftX = expandedWidthPx - buttonSizePx
                val shiftY = (expandedHeightPx - buttonSizePx) / 2f
                // Each upper bound is held at or above edgePaddingPx, so a space too small for the
                // panel pins it at the top-left padding.
                val panelX = (x - shiftX).coerceIn(edgePaddingPx, maxOf(edgePaddingPx, screenWidthPx - expandedWidthPx - edgePaddingPx))
                val panelY = (y - shiftY).coerceIn(edgePaddingPx, maxOf(edgePaddingPx, screenHeightPx - expandedHeightPx - bottomInsetPx))
                // Example: dragging an open menu so the panel would start above 3dp pins anchorTop
                // at 3 + 105.5 = 108.5dp.
                return Pair(panelX + shiftX, panelY + shiftY)
            }
            return Pair(
                x.coerceIn(edgePaddingPx, screenWidthPx - buttonSizePx - edgePaddingPx),
                y.coerceIn(edgePaddingPx, screenHeightPx - buttonSizePx - bottomInsetPx),
            )
        }

        // 吸附回右侧边缘，保留当前高度
        fun snapToRightEdge() {
            // Set before the anchors change, so animateFloatAsState uses the 280 ms tween for this
            // target.
            snapping = true
            // Only x is forced; y goes back through clampAnchor, so an open panel may also shift
            // vertically. The right-edge x always fits the panel bound, because the panel corner
            // then lands exactly on its maximum, screenWidth − 193dp.
            val (x, y) = clampAnchor(screenWidthPx - buttonSizePx - edgePaddingPx, anchorTop)
            anchorLeft = x
            anchorTop = y
        }

        // 按钮自身（无论展开/收起都存在）
        val triggerScale by animateFloatAsState(
            targetValue = if (pressed) 1.08f else 1f,
            animationSpec = tween(150),
            label = "qsTriggerScale",
        )
        Image(
            painter = painterResource(Res.drawable.qs_kj_icon),
            contentDescription = "快捷服务",
            modifier = Modifier
                .offset { IntOffset(anchorLeftAnim.roundToInt(), anchorTopAnim.roundToInt()) }
                .size(buttonSize)
                .graphicsLayer {
                    // Press and open scales multiply: 1.08 × 0.9 = 0.972 while dragging an open
                    // menu.
                    val s = triggerScale * triggerPop.value
                    scaleX = s
                    scaleY = s
                }
                .pointerInput(expanded, screenWidthPx, screenHeightPx) {
                    // Keys restart detection when expanded or the size changes. The drag callbacks
                    // then call a clampAnchor built with the current screen values.
                    detectDragGestures(
                        onDragStart = {
                            snapping = false
                            pressed = true
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        onDragEnd = {
                            pressed = false
                            suppressTap = true
                            snapToRightEdge()
                        },
                        onDragCancel = {
                            pressed = false
                            suppressTap = true
                            snapToRightEdge()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            val (x, y) = clampAnchor(anchorLeft + dragAmount.x, anchorTop + dragAmount.y)
                            anchorLeft = x
                            anchorTop = y
                        },
                    )
                }
                .pointerInput(expanded, suppressTap, screenWidthPx, screenHeightPx) {
                    // A tap toggles the menu unless a drag ended less than MASK_ANIM_MS ago.
                    detectTapGestures(onTap = {
                        if (!suppressTap) {
                            expanded = !expanded
                            if (expanded) snapToRightEdge()
                        }
                    })
                },
            contentScale = ContentScale.Fit,
        )

        // 拖动结束后短暂屏蔽点击
        if (suppressTap) {
            // Clears the flag 280 ms after it turns true. Another drag end while it is still true
            // does not restart the timer, because the key value is unchanged.
            LaunchedEffect(suppressTap) {
                delay(MASK_ANIM_MS.toLong())
                suppressTap = false
            }
        }
    }
}

/**
 * Renders one fan entry whose fade and scale follow a progress value from 0 to 1.
 */
@Composable
private fun QuickServiceMenuItem(
    icon: DrawableResource,
    expanded: Boolean,
    enterDelayMillis: Int,
    exitDelayMillis: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(expanded) {
        if (expanded) {
            // Restarts from hidden on each opening, so every item replays its staggered entry.
            progress.snapTo(0f)
            delay(enterDelayMillis.toLong())
            // QsEaseOutBack overshoots, so progress briefly passes 1 and the item grows slightly
            // beyond full size.
            progress.animateTo(1f, tween(ITEM_ANIM_MS, easing = QsEaseOutBack))
        } else {
            // Collapse starts from wherever progress currently is, so closing mid-entry shrinks
            // from that point.
            delay(exitDelayMillis.toLong())
            progress.animateTo(0f, tween(ITEM_EXIT_ANIM_MS, easing = FastOutSlowInEasing))
        }
    }

    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier
            .graphicsLayer {
                // Scale runs from 0.45 at progress 0 to 1.0 at progress 1. At 0.5 it is 0.725.
                val s = progress.value * 0.55f + 0.45f
                alpha = progress.value
                scaleX = s
                scaleY = s
            }
            .pointerInput(expanded, onClick) {
                // Taps count only once progress passes 0.5, so an entry that is barely appearing
                // or fading out ignores them.
                detectTapGestures(onTap = {
                    if (progress.value > 0.5f) onClick()
                })
            },
        contentScale = ContentScale.Fit,
    )
}
