/*
 * Holds a submitted order's number and an optional Alipay request string.
 */
package com.garderex.userapp.domain.repository

data class GoldBarOrderSubmitResult(val orderNo: String, val alipayRequest: String?)
