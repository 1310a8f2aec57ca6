/*
 * Pairs a display title with the URL of an embedded web page.
 */
package com.garderex.userapp.domain.model

data class EmbeddedWebDestination(
    val title: String,
    val url: String
)
