/*
 * Three-way price direction: up, down, or unchanged.
 */
package com.garderex.userapp.domain.model

/**
 * 价格涨跌
 */
enum class PriceTrend {
    UP,
    DOWN,
    UNCHANGED
}
