/*
 * The four states a group join application can be in.
 */
package com.garderex.userapp.feature.message

enum class GroupApprovalStatus { PENDING, APPROVED, REJECTED, EXPIRED }
