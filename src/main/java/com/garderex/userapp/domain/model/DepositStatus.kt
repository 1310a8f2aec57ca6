/*
 * Lifecycle states a deposit order can hold, stored in DepositOrder.status.
 */
package com.garderex.userapp.domain.model

enum class DepositStatus { SUBMITTED, IN_TRANSIT, UNDER_INSPECTION, CREDITED, REJECTED }
