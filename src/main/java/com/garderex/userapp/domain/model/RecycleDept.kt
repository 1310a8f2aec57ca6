package com.garderex.userapp.domain.model

/** 回收部门。 */
data class RecycleDept(
    val name: String,
    val phone: String,
    val address: String,
)
