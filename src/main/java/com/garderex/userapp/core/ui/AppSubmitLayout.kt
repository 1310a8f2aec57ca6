/*
 * Two-value choice, Equal or PrimaryEmphasis, carrying no data or behavior of its own.
 */
package com.garderex.userapp.core.ui

/** 提交动作栏的布局策略。 */
enum class AppSubmitLayout {
    Equal,
    PrimaryEmphasis
}
