/*
 * Agreement identified by a code, carrying its name and full content.
 */
package com.garderex.userapp.domain.model

data class Agreement(
    val name: String,
    val code: String,
    val content: String,
)
