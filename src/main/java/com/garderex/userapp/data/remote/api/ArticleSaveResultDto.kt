/*
 * Serializable result holding an article id, which decodes as 0 when the field is absent.
 */
package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ArticleSaveResultDto(val id: Long = 0L)
