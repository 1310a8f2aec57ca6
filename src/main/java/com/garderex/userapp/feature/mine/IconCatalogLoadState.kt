/*
 * Holds the icon list with loading and error flags, starting as loading with no entries.
 */
package com.garderex.userapp.feature.mine

internal data class IconCatalogLoadState(
    val entries: List<IconCatalogEntry> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
