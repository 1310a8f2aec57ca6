/*
 * Groups a status screen's title, description and nullable action label.
 */
package com.garderex.userapp.core.ui

internal data class CommonStatusCopy(
    val title: String,
    val description: String,
    val actionLabel: String?
)
