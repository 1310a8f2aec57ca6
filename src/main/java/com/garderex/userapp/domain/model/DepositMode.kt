package com.garderex.userapp.domain.model

/** 存金模式：邮寄（MAIL）或免物流（NO_LOGISTICS）。 */
enum class DepositMode { MAIL, NO_LOGISTICS }
