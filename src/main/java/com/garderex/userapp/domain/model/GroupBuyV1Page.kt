/*
 * A page of items paired with a Long total count.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Page<T>(val items: List<T>, val total: Long)
