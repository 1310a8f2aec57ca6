package com.garderex.userapp.domain.model

/**
 * 拼团详情领域模型。
 */
data class GroupBuyProductDetail(
	val activityId: Long,
	val product: GroupBuyProduct,
	/** 开始时间时间戳（毫秒）。 */
	val startTimeMs: Long,
	/** 结束时间时间戳（毫秒）。 */
	val stopTimeMs: Long,
	/** 拼团可参与人数。 */
	val quota: Int,
	/** 总工费（元）。 */
	val totalWageYuan: String,
	/** 预付保证金金额（元）。 */
	val depositAmountYuan: String,
	/** 当前用户是否已参与该活动。 */
	val userJoined: Boolean,
	/** 拼团属性定义（name + values）。 */
	val productAttributes: List<GroupBuyProductAttribute>,
	/** 规格选项。 */
	val specs: List<GroupBuySpecOption>,
)
