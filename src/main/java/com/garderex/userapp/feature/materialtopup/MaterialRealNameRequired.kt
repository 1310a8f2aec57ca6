package com.garderex.userapp.feature.materialtopup

/**
 * 作用：标记余料补充流程缺少用户实名信息。
 */
internal class MaterialRealNameRequired : Exception()
