/*
 * Enumerates the three phases a flash sale can be in.
 */
package com.garderex.userapp.domain.model

enum class FlashSaleStatus {
    NOT_STARTED,
    ACTIVE,
    ENDED,
}
