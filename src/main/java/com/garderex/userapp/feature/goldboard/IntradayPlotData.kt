package com.garderex.userapp.feature.goldboard

/** 分时图绘制数据：点位、坐标轴标签与最新价。 */
internal data class IntradayPlotData(
    val points: List<IntradayPoint>, val axisLabels: List<String>, val latestPrice: String
)
