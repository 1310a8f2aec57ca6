/*
 * Draws one invite row for a lazy list: a 40dp circular avatar, a column with name, phone and
 * registration time, and a thin divider emitted after the row. Each call reads the invite at the
 * given index from the list captured when the object was built, so the index has to match that
 * list. The avatar circle shows a loaded image or a single fallback character.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.PromoterInvite

private class InviteListItemContent(private val items: List<PromoterInvite>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val invite = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().height(66.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The grey fill sits behind the image while it loads and behind the fallback
            // character.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(AppShapes.pill)
                    .background(Color(0xFFF0F0F0)),
            contentAlignment = Alignment.Center,
        ) {
            // Empty or whitespace-only URLs fall back to text. An empty nickname gives a fixed
            // placeholder character. A nickname of " " shows a space, because firstOrNull only
            // checks for an empty string.
            if (invite.avatar.isNotBlank()) {
                // Crop fills the whole 40dp circle without stretching the image.
                AsyncImage(
                    model = invite.avatar,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // No avatar: show the first character of the nickname instead
                Text(
                    text = invite.nickname.firstOrNull()?.toString() ?: "用",
                    color = TextHint,
                    style = AppTypography.pageTitle,
                )
            }
            }
            Spacer(Modifier.width(AppSpacing.medium))
            // weight(1f) gives the text column all the width left after the avatar and spacer.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.hairline),
            ) {
                // A blank nickname is replaced by a fixed placeholder name, cut to one line.
                Text(
                    text = invite.nickname.ifBlank { "匿名用户" },
                    color = TextDark,
                    fontWeight = FontWeight.Medium,
                    lineHeight = AppTypography.body.lineHeight,
                    maxLines = 1,
                    style = AppTypography.body,
                )
                Text(
                    text = "手机号: ${maskPhone(invite.phone)}",
                    color = TextGray,
                    lineHeight = AppTypography.hint.lineHeight,
                    style = AppTypography.hint,
                )
                Text(
                    text = "注册时间: ${invite.registerTime}",
                    color = TextHint,
                    lineHeight = AppTypography.hint.lineHeight,
                    maxLines = 1,
                    style = AppTypography.hint,
                )
            }
        }
        // The divider is inset 52dp from the start so it begins past the 40dp avatar and lines up
        // under the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 52.dp)
                .height(AppBorders.hairline)
                .background(Color(0xFFF0F0F0)),
        )
    }
}
