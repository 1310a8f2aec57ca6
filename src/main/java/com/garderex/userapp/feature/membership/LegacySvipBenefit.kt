package com.garderex.userapp.feature.membership

import org.jetbrains.compose.resources.DrawableResource

/**
 * SVIP 权益卡片展示模型。
 */
internal data class LegacySvipBenefit(
    val name: String,
    val reward: String,
    val icon: DrawableResource,
)
