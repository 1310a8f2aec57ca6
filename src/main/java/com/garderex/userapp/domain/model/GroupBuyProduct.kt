/*
 * Immutable group-buy product with its images, video link and content, plus integer sales, people
 * and goldType.
 */
package com.garderex.userapp.domain.model

data class GroupBuyProduct(
	val id: Long,
	val storeName: String,
	val image: String,
	val sliderImages: List<String>,
	val videoLink: String,
	val content: String,
	val sales: Int,
	val people: Int,
	val goldType: Int,
)
