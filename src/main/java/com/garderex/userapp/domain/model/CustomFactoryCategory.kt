/*
 * Plain id and name pair for a custom factory category.
 */
package com.garderex.userapp.domain.model

data class CustomFactoryCategory(
    val id: Long,
    val name: String,
)
