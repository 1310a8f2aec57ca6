/*
 * Visual style choices for the emoji panel: light or live.
 */
package com.garderex.userapp.core.ui.emoji

enum class EmojiPanelAppearance { LIGHT, LIVE }
