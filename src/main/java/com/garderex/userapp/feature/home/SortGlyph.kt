package com.garderex.userapp.feature.home

/** 排序状态标记：升序 / 降序 / 双向 / 筛选 / 勾选。 */
enum class SortGlyph { UP, DOWN, BOTH, FILTER, CHECK }
