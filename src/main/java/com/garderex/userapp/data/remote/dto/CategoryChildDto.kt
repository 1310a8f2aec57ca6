/*
 * Serializable child category; a missing id or name decodes to zero or empty.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryChildDto(val id: Long = 0, val name: String = "")
