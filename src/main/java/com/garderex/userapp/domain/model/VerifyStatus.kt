/*
 * Verification states; declaration order fixes each constant's ordinal.
 */
package com.garderex.userapp.domain.model

/**
 * 认证状态。
 */
enum class VerifyStatus {
    UNVERIFIED, // 未认证
    PENDING,    // 认证中
    VERIFIED,   // 已认证
    REJECTED,   // 已拒绝
}
