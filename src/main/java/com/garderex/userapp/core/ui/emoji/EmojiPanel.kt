/*
 * Draws an emoji picker that switches between a grid of text emoji and a grid of image stickers,
 * with a tab row shown only when more than one category is configured. The chosen category is
 * local Compose state. Taps on text emoji pass the emoji string to onEmoji, and taps on stickers
 * pass the sticker object to onBeiXiaoBaoEmoji. beiXiaoBaoEmojiDrawable maps sticker keys to
 * drawables, and any sticker whose key it does not know is left out of the grid. The LIVE
 * appearance replaces the light background with a translucent dark rounded card and removes the
 * spacing in the text grid.
 */
package com.garderex.userapp.core.ui.emoji

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bxb_cannot_afford
import userapp.shared.generated.resources.bxb_eat_melon
import userapp.shared.generated.resources.bxb_flash_entrance
import userapp.shared.generated.resources.bxb_gold_price_up
import userapp.shared.generated.resources.bxb_love_you
import userapp.shared.generated.resources.bxb_richest
import userapp.shared.generated.resources.bxb_shy
import userapp.shared.generated.resources.bxb_wallet_empty
import userapp.shared.generated.resources.bxb_wealth_arrives
import userapp.shared.generated.resources.bxb_wealth_rolling
import userapp.shared.generated.resources.bxb_wow
import userapp.shared.generated.resources.bxb_yeah
import userapp.shared.generated.resources.emoji

/**
 * config sets the categories, appearance and column count. Callers must pass onBeiXiaoBaoEmoji
 * whenever the sticker category is among the configured categories.
 */
@Composable
fun EmojiPanel(
    config: EmojiPanelConfig,
    onEmoji: (String) -> Unit,
    modifier: Modifier = Modifier,
    onBeiXiaoBaoEmoji: ((BeiXiaoBaoEmoji) -> Unit)? = null,
) {
    // Throws IllegalArgumentException when the sticker category is offered without a handler, so a
    // listed sticker tab always has a callback for its taps.
    require(EmojiCategory.BEI_XIAO_BAO !in config.categories || onBeiXiaoBaoEmoji != null)
    // Keyed on categories and initialCategory, so changing either one puts the selection back to
    // initialCategory. Otherwise a tab the user picked survives recomposition.
    var category by remember(config.categories, config.initialCategory) { mutableStateOf(config.initialCategory) }
    val live = config.appearance == EmojiPanelAppearance.LIVE
    // Clipping comes before the background so the dark fill takes the rounded card shape. The
    // non-LIVE branch adds no padding around the panel.
    Column(
        modifier = modifier
            .then(if (live) Modifier.clip(AppShapes.largeCard).background(Color(0x9E000000)).padding(AppSpacing.small) else Modifier.background(Color(0xFFF8F8F8)))
    ) {
        // With a single category the tab row is skipped, and the panel shows only that category's
        // grid.
        if (config.categories.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().height(42.dp).padding(horizontal = AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                config.categories.forEach { item ->
                    val selected = item == category
                    Box(
                        modifier = Modifier.size(42.dp).clickable(role = Role.Tab) { category = item },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only COMMON gets the generic emoji icon. Every other item uses the
                        // flash_entrance sticker art, and the sticker tab is drawn at 30 dp and
                        // always fully opaque. An unselected COMMON tab is dimmed to 45% alpha.
                        Image(
                            painter = painterResource(if (item == EmojiCategory.COMMON) Res.drawable.emoji else Res.drawable.bxb_flash_entrance),
                            contentDescription = item.title,
                            modifier = Modifier.size(if (item == EmojiCategory.BEI_XIAO_BAO) 30.dp else 24.dp)
                                .alpha(if (selected || item == EmojiCategory.BEI_XIAO_BAO) 1f else 0.45f),
                            contentScale = ContentScale.Fit,
                        )
                        // A 20 by 2 dp gold bar pinned to the bottom of the tab box marks the
                        // selected tab.
                        if (selected) Box(
                            modifier = Modifier.align(Alignment.BottomCenter).width(20.dp).height(2.dp)
                                .background(AppColors.actionGold, AppShapes.tag),
                        )
                    }
                }
            }
        }
        when (category) {
            // weight(1f) lets the grid fill the height left below the tab row. LIVE mode drops all
            // padding and gaps, and its cells span the column width at a fixed 44 dp height. The
            // default mode uses square cells.
            EmojiCategory.COMMON -> LazyVerticalGrid(
                columns = GridCells.Fixed(config.commonColumns),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = if (live) PaddingValues(AppSpacing.none) else PaddingValues(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(if (live) AppSpacing.none else AppSpacing.compact),
                horizontalArrangement = Arrangement.spacedBy(if (live) AppSpacing.none else AppSpacing.compact),
            ) {
                items(config.commonEmojis.size) { index ->
                    val emoji = config.commonEmojis[index]
                    val emojiModifier = if (live) Modifier.fillMaxWidth().height(44.dp) else Modifier.aspectRatio(1f)
                    // Remembered per item so each cell keeps the same interaction source across
                    // recompositions. With indication set to null, a tap shows no ripple.
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = emojiModifier.clickable(interactionSource = interactionSource, indication = null) { onEmoji(emoji) },
                        contentAlignment = Alignment.Center,
                    ) { Text(emoji, style = AppTypography.keyData) }
                }
            }
            // Always four columns, whatever commonColumns is set to. Its spacing and padding are
            // the same in LIVE and default modes.
            EmojiCategory.BEI_XIAO_BAO -> LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // Items are keyed by sticker key so they keep their identity when the list
                // changes. The keys in BeiXiaoBaoEmojis must be unique, because the lazy grid
                // rejects duplicate keys.
                items(BeiXiaoBaoEmojis.size, key = { BeiXiaoBaoEmojis[it].key }) { index ->
                    val emoji = BeiXiaoBaoEmojis[index]
                    // When the key has no drawable the lookup gives null, and this item emits no
                    // content.
                    beiXiaoBaoEmojiDrawable(emoji.key)?.let { drawable ->
                        Image(
                            painter = painterResource(drawable),
                            contentDescription = emoji.remark,
                            modifier = Modifier.aspectRatio(1f).clickable { onBeiXiaoBaoEmoji?.invoke(emoji) },
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Matches the key by exact, case-sensitive string comparison and returns null for any key not
 * listed. For example, "shy" gives bxb_shy, while "Shy" or an empty string gives null, so that
 * sticker is not drawn.
 */
fun beiXiaoBaoEmojiDrawable(key: String): DrawableResource? = when (key) {
    "love_you" -> Res.drawable.bxb_love_you
    "wealth_rolling" -> Res.drawable.bxb_wealth_rolling
    "cannot_afford" -> Res.drawable.bxb_cannot_afford
    "shy" -> Res.drawable.bxb_shy
    "wow" -> Res.drawable.bxb_wow
    "yeah" -> Res.drawable.bxb_yeah
    "wealth_arrives" -> Res.drawable.bxb_wealth_arrives
    "flash_entrance" -> Res.drawable.bxb_flash_entrance
    "wallet_empty" -> Res.drawable.bxb_wallet_empty
    "richest" -> Res.drawable.bxb_richest
    "gold_price_up" -> Res.drawable.bxb_gold_price_up
    "eat_melon" -> Res.drawable.bxb_eat_melon
    else -> null
}
