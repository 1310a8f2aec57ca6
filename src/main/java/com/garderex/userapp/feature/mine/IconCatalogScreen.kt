/*
 * Shows every outlined Material Symbols icon from a bundled codepoints file in a searchable
 * five-column grid, and copies an icon's id to the clipboard when its tile is tapped. The screen
 * starts a single load through produceState, which reads and parses the file and then replaces the
 * loading state with either the entries or an error message. A query held by the screen filters
 * entries by id. The search field and the tiles hold no state of their own: they draw what the
 * screen passes them and report edits and taps back through callbacks.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.feature.profile.ProfileNavBar

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.Font

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.material_symbols_outlined

/**
 * id is the name with an "ms-outlined:" prefix and serves as both the grid key and the copied
 * text; glyph is a one- or two-char string that only draws as an icon in the symbols font.
 */
private data class IconCatalogEntry(
    val id: String,
    val name: String,
    val glyph: String,
)

/**
 * The defaults describe the state before the load ends: no entries, loading true, no error. The
 * load replaces it once, with either entries or an error, and loading false in both cases.
 */
private data class IconCatalogLoadState(
    val entries: List<IconCatalogEntry> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)

@Composable
fun IconCatalogScreen(onBack: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    /**
     * The search field and every tile share this one family, so glyph strings draw as icons rather
     * than as raw characters.
     */
    val materialFont = FontFamily(Font(Res.font.material_symbols_outlined))
    /**
     * With no keys, produceState runs this block once for as long as the screen stays in
     * composition. Any read or parse failure becomes loading=false plus a message, so the spinner
     * does not stay up after an error.
     */
    val loadState by produceState(initialValue = IconCatalogLoadState()) {
        value = runCatching {
            IconCatalogLoadState(entries = loadIconCatalogEntries(), loading = false)
        }.getOrElse { throwable ->
            IconCatalogLoadState(loading = false, error = throwable.message.toSafeUserMessage("未知错误"))
        }
    }
    var query by remember { mutableStateOf("") }
    /**
     * Holds the id of the tile copied most recently, so only one tile is highlighted at a time.
     */
    var copiedId by remember { mutableStateOf<String?>(null) }
    /**
     * Keyed on copiedId, so a copy of a different tile cancels the pending reset and gives the new
     * tile a full 1.2 s. Copying the same tile again leaves the key unchanged and does not restart
     * the timer.
     */
    LaunchedEffect(copiedId) {
        if (copiedId != null) {
            delay(1_200)
            copiedId = null
        }
    }
    /**
     * Recomputed only when the entries or the query change, not on every recomposition.
     */
    val filtered = remember(loadState.entries, query) {
        val normalized = query.trim().lowercase()
        // Matching is a case-insensitive substring test on the full id, prefix included, so "ms-"
        // matches every entry. A blank or whitespace-only query keeps everything; " HOME " becomes
        // "home" and matches "ms-outlined:home".
        loadState.entries.filter { normalized.isEmpty() || it.id.lowercase().contains(normalized) }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MineTokens.pageBgWarm)
            .statusBarsPadding(),
    ) {
        ProfileNavBar("Icon 图标", "icon_catalog", onBack)
        IconCatalogSearchField(
            query = query,
            onQueryChange = { query = it },
            materialFont = materialFont,
        )
        // The count comes from the filtered list, so it reads 0 while loading or after an error.
        Text(
            text = "${filtered.size} 个图标",
            modifier = Modifier.padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
            color = MineTokens.textHint,
            style = AppTypography.hint,
        )
        // Loading is checked first, then error, then an empty filter result. A file that parses to
        // no entries therefore shows the no-match message, not an error.
        if (loadState.loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = MineTokens.statGold,
                )
            }
        } else if (loadState.error != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "图标资源加载失败：${loadState.error}",
                    modifier = Modifier.padding(AppSpacing.section),
                    color = MineTokens.textHint,
                    style = AppTypography.hint,
                )
            }
        } else if (filtered.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "没有匹配的 icon_id",
                    color = MineTokens.textHint,
                    style = AppTypography.body,
                )
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = AppSpacing.tiny,
                    end = AppSpacing.tiny,
                    bottom = AppSpacing.medium,
                ),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                // Keying by id keeps each tile bound to its entry while filtering reshapes the
                // list.
                items(items = filtered, key = { it.id }) { entry ->
                    IconCatalogItem(
                        entry = entry,
                        copied = copiedId == entry.id,
                        fontFamily = materialFont,
                        onCopy = {
                            clipboard.setText(AnnotatedString(entry.id))
                            copiedId = entry.id
                        },
                    )
                }
            }
        }
    }
}

/**
 * A single-line query input with a leading glyph, a placeholder shown while the query is empty,
 * and a trailing glyph that clears the query through onQueryChange("").
 */
@Composable
private fun IconCatalogSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    materialFont: FontFamily,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = AppSpacing.small, top = AppSpacing.compact, end = AppSpacing.small)
            .heightIn(min = 40.dp)
            .background(AppColors.surface, AppShapes.card)
            .border(AppBorders.standard, MineTokens.itemDivider, AppShapes.card)
            .padding(horizontal = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "\ue8b6",
            color = MineTokens.textHint,
            fontFamily = materialFont,
            style = AppTypography.keyData,
        )
        Spacer(Modifier.size(AppSpacing.small))
        // weight(1f) lets the field take the width left between the leading glyph and the optional
        // trailing one.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            textStyle = AppTypography.body.copy(
                color = MineTokens.textDark,
                lineHeight = AppTypography.proportionalLineHeight,
            ),
            singleLine = true,
            cursorBrush = SolidColor(MineTokens.statGold),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits in the same Box as the inner field, behind the cursor,
                    // and appears only while the query is empty.
                    if (query.isEmpty()) {
                        Text("搜索 icon_id", color = MineTokens.textHint, style = AppTypography.body)
                    }
                    inner()
                }
            },
        )
        // The clear glyph exists only for a non-empty query. Tapping it empties the query, which
        // removes the glyph on the next composition.
        if (query.isNotEmpty()) {
            Text(
                "\ue5cd",
                modifier = Modifier.size(32.dp).iconCatalogClickable { onQueryChange("") },
                color = MineTokens.textHint,
                fontFamily = materialFont,
                textAlign = TextAlign.Center,
                style = AppTypography.symbol,
            )
        }
    }
}

/**
 * One grid tile showing the glyph, the id and a status label. The whole tile calls onCopy on tap,
 * and copied switches the border and label to gold.
 */
@Composable
private fun IconCatalogItem(
    entry: IconCatalogEntry,
    copied: Boolean,
    fontFamily: FontFamily,
    onCopy: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .background(AppColors.surface, AppShapes.card)
            .border(
                AppBorders.standard,
                if (copied) MineTokens.statGold else MineTokens.itemDivider,
                AppShapes.card,
            )
            .iconCatalogClickable(onCopy)
            .padding(horizontal = AppSpacing.micro, vertical = AppSpacing.tiny),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .heightIn(min = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = entry.glyph,
                color = MineTokens.textDark,
                fontFamily = fontFamily,
                maxLines = 1,
                style = AppTypography.largeSymbol,
            )
        }
        // Long ids wrap to two lines, then end in an ellipsis.
        Text(
            text = entry.id,
            modifier = Modifier.fillMaxWidth(),
            color = MineTokens.textDark,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = AppTypography.assistLabel,
        )
        Text(
            text = if (copied) "已复制" else "Material",
            color = if (copied) MineTokens.statGold else MineTokens.textHint,
            maxLines = 1,
            style = AppTypography.assistLabel,
        )
    }
}

/**
 * Reads the whole resource into memory and decodes it as UTF-8. Read or parse exceptions propagate
 * to the runCatching in the screen.
 */
private suspend fun loadIconCatalogEntries(): List<IconCatalogEntry> {
    val bytes = Res.readBytes("files/material_symbols_outlined.codepoints")
    return parseIconCodepoints(bytes.decodeToString())
}

// Each line holds an icon name and its hexadecimal code point, separated by whitespace.
private fun parseIconCodepoints(content: String): List<IconCatalogEntry> =
    content.lineSequence()
        .mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            // Blank lines and single-token lines give fewer than two parts and are skipped.
            // Because of limit = 2, any text after the second token stays in parts[1] and makes
            // the hex parse fail.
            if (parts.size != 2) return@mapNotNull null
            // A code that is not valid hex drops the line instead of failing the whole load; "abc
            // 41" gives 0x41.
            val codePoint = parts[1].toIntOrNull(16) ?: return@mapNotNull null
            IconCatalogEntry(
                id = "ms-outlined:${parts[0]}",
                name = parts[0],
                glyph = codePoint.toGlyphString(),
            )
        }
        .toList()

// Code points above the BMP are encoded as a UTF-16 surrogate pair.
private fun Int.toGlyphString(): String =
    if (this <= 0xFFFF) {
        // Within the BMP, a single UTF-16 unit is enough.
        toChar().toString()
    } else {
        // Example: 0x1F600 gives an offset of 0xF600, high = 0xD800 + 0x3D = 0xD83D and low =
        // 0xDC00 + 0x200 = 0xDE00.
        val offset = this - 0x10000
        val high = 0xD800 + (offset shr 10)
        val low = 0xDC00 + (offset and 0x3FF)
        high.toChar().toString() + low.toChar().toString()
    }

// Clickable without a visual indication.
@Composable
private fun Modifier.iconCatalogClickable(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source lasts across recompositions of the element it is
    // attached to.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
