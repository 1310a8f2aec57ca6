package com.garderex.userapp.feature.order

/**
 * Tab 角标样式
 *
 * @property OrderType 订单类型 Tab
 * @property SubTab 二级 Tab
 */
enum class TabBadgeStyle { OrderType, SubTab }
