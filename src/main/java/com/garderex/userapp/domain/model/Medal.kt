/*
 * Immutable value for one medal: its text fields, two icon URLs and an unlocked flag.
 */
package com.garderex.userapp.domain.model

data class Medal(
    val key: Int,
    val title: String,
    val content: String,
    val effect: String,
    val iconUrl: String,
    val iconFailUrl: String,
    val unlocked: Boolean
)
