/*
 * Renders one icon catalog cell of a lazy grid by index. It takes the entry at that index and
 * checks whether its id matches the id held in the shared copied state. It then builds a copy
 * action that writes the id to the clipboard and stores it in that state. The state holds one id,
 * so at most one entry matches.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily

class ItemContent(
    private val items: List<*>,
    private val materialFont: FontFamily,
    private val clipboard: ClipboardManager,
    private val copiedIdDelegate: MutableState<String?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item must be an IconCatalogEntry, or this cast throws.
        val entry = items[index] as IconCatalogEntry

        val isCopied = copiedIdDelegate.value == entry.id

        val family = materialFont

        // Copies the icon id to the clipboard and marks this entry as the copied one.
        val onCopy = remember(clipboard, entry) {
            {
                clipboard.setText(AnnotatedString(entry.id))
                // Other cells that read this shared value recompose and compare against the new
                // id.
                copiedIdDelegate.value = entry.id
            }
        }
        IconCatalogItem(entry, isCopied, family, onCopy)
    }
}
