/*
 * Holds the values a top-up confirmation dialog shows; weights arrive as preformatted strings, so
 * getDescription only appends the gram unit.
 */
package com.garderex.userapp.feature.materialtopup

/**
 * 作用：余料补充确认弹窗展示用的轻量领域模型。
 */
data class MaterialTopUpConfirmation(
    val metalType: Int,
    val productId: Long,
    val missingWeight: String,
    val unitWeight: String,
    val quantity: Int,
    val totalWeight: String,
) {
    /**
     * 作用：生成补单说明文本：余料缺口、商品单件重量与数量、实际补入总重量。
     */
    fun getDescription(): String {
        // trimIndent drops the blank first and last lines and the shared indent, leaving exactly
        // three lines.
        return """
            余料缺口 ${missingWeight}g
            商品单件 ${unitWeight}g × ${quantity}件
            实际补入 ${totalWeight}g
        """.trimIndent()
    }
}
