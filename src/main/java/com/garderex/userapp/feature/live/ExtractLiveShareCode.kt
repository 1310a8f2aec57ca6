/*
 * Finds a live share code in clipboard text, in the forms the room's 复制口令 copies: the share text
 * ("【…】复制口令 LV11234 打开App进入直播间") or, when the server sent none, the share link
 * ("…/live?code=LV11234").
 */
package com.garderex.userapp.feature.live

private val liveShareCodePattern = Regex("""(?:口令|[?&]code=)\s*([A-Za-z0-9]+)""")

/** Null when the text holds no code, so other clipboard text is never sent to be resolved. */
internal fun extractLiveShareCodeFromClipboard(text: String?): String? =
    text?.let { liveShareCodePattern.find(it)?.groupValues?.get(1) }
