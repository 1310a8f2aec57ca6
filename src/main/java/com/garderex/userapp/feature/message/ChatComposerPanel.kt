/*
 * Which extra panel the chat composer shows, if any.
 */
package com.garderex.userapp.feature.message

enum class ChatComposerPanel {
    NONE,
    EMOJI,
    MORE,
}
