/*
 * Private composables give the confirm screen a shared look. Section wraps any content in a
 * full-width, rounded, white, padded column. SectionTitle puts a semibold dark heading above that
 * content. ConfirmAlert sends both dismissal and the cancel button to one callback.
 * parseFlashSaleSku turns a flat JSON object into key/value pairs and returns an empty list on any
 * failure.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Shared building blocks of the flash-sale confirm screen: the cancel/confirm
// alert, the white section container with its title, and the parser for the
// flash-sale SKU JSON.
private val TextDark = Color(0xFF282828)
private val White = Color(0xFFFFFFFF)
private val SectionShape = AppShapes.largeCard

@Composable
private fun ConfirmAlert(title: String, confirmText: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Both the cancel button and onDismiss call onDismiss, so cancelling and dismissing behave the
    // same way.
    AppConfirmDialog(
        title = title,
        confirmText = confirmText,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        cancelText = "取消",
        onCancel = onDismiss,
    )
}

@Composable
private fun Section(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping comes before the background so the white fill takes the card shape. Padding comes
    // last so it insets the content inside that fill.
    Column(
        modifier
            .fillMaxWidth()
            .clip(SectionShape)
            .background(White)
            .padding(AppSpacing.large),
    ) { content() }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = AppSpacing.small),
        color = TextDark,
        style = AppTypography.sectionTitle,
        fontWeight = FontWeight.SemiBold,
    )
}

fun parseFlashSaleSku(raw: String): List<Pair<String, String>> {
    if (raw.isBlank()) return emptyList()
    // Non-object JSON, or a nested object or array as a value, throws here and yields an empty
    // list, so one bad entry drops every pair. For example, {"size":"M","qty":2} becomes
    // [("size","M"),("qty","2")].
    return runCatching {
        Json.parseToJsonElement(raw).jsonObject.entries.map { (key, value) -> key to value.jsonPrimitive.content }
    }.getOrDefault(emptyList())
}
