/*
 * Immutable id-tagged key/value pair; data-class equality compares all three fields.
 */
package com.garderex.userapp.domain.model

data class GroupBuySelectedAttribute(
    val id: Long,
    val key: String,
    val value: String
)
