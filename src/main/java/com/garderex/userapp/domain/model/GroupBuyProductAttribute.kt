package com.garderex.userapp.domain.model

/** 拼团属性定义。 */
data class GroupBuyProductAttribute(
	/** 属性 id。 */
	val id: Long,
	/** 属性名，如「颜色」。 */
	val name: String,
	/** 可选项字符串列表。 */
	val values: List<String>,
)
