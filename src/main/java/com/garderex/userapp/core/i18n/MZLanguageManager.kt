/*
 * Looks up the user-facing text of a language key. Keys without a text fall back to the key
 * itself, so a missing entry shows up on screen instead of an empty label.
 */
package com.garderex.userapp.core.i18n

object MZLanguageManager {
    private val texts = mapOf(
        "group_buy.complete_intercept_material_share_first" to "请先分享素材",
        "user_ui.nacl787d4b49ea8" to "加载中...",
    )

    fun localized(key: String): String = texts[key] ?: key
}
