/*
 * Default test tag strings for the image source sheet's backdrop, container, two source options
 * and cancel button; any tag can be overridden.
 */
package com.garderex.userapp.core.ui

import androidx.compose.runtime.Immutable

/**
 * Marked immutable so Compose can skip recomposing when an equal tags instance is passed.
 */
@Immutable
data class AppImageSourceSheetTags(
    val backdrop: String = "image_source_sheet_backdrop",
    val sheet: String = "image_source_sheet",
    val takePhoto: String = "image_source_sheet_take_photo",
    val chooseAlbum: String = "image_source_sheet_choose_album",
    val cancel: String = "image_source_sheet_cancel"
)
