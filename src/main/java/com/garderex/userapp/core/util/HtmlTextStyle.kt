/*
 * Text styles a parsed paragraph can carry, mapped to fonts when drawn.
 */
package com.garderex.userapp.core.util

internal enum class HtmlTextStyle {
    Body,
    Strong,
    Heading,
}
