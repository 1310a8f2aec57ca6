/*
 * Immutable pairing of a gold bar category's numeric id with its name.
 */
package com.garderex.userapp.domain.model

data class GoldBarCategory(
    val id: Long,
    val name: String,
)
