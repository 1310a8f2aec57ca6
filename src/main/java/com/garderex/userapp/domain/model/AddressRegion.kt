/*
 * Tree node for regions: a name, an optional city id, and child regions, which are empty for a
 * leaf.
 */
package com.garderex.userapp.domain.model

data class AddressRegion(
    val name: String,
    val cityId: Long? = null,
    val children: List<AddressRegion> = emptyList(),
)
