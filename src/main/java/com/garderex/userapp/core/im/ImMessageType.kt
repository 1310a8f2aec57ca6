/*
 * Content kinds that an ImMessage's type field can take.
 */
package com.garderex.userapp.core.im

enum class ImMessageType {
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    EMOJI,
    CUSTOM,
    SYSTEM,
    UNKNOWN
}
