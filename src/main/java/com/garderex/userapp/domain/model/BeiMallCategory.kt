/*
 * Pairs a Long category id with its name.
 */
package com.garderex.userapp.domain.model

data class BeiMallCategory(
    val id: Long,
    val name: String,
)
