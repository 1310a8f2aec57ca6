/*
 * Defines one attribute by name together with the list of values it may take.
 */
package com.garderex.userapp.domain.model

data class FlashSaleAttrDef(val id: Long, val attrName: String, val attrValues: List<String>)
