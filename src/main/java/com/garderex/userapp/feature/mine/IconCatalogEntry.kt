/*
 * Describes one catalog icon: an id, a display name and its glyph string.
 */
package com.garderex.userapp.feature.mine

internal data class IconCatalogEntry(val id: String, val name: String, val glyph: String)
