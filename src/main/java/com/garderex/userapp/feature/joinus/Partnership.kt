/*
 * Describes one partnership card: its text, tags, action label, image with its side, and a click
 * handler.
 */
package com.garderex.userapp.feature.joinus

import org.jetbrains.compose.resources.DrawableResource

internal data class Partnership(
    val title: String,
    val description: String,
    val tags: List<String>,
    val action: String,
    val image: DrawableResource,
    val imageAtStart: Boolean,
    val onClick: () -> Unit,
)
