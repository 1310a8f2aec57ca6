/*
 * Maps integer codes to activity states; UNKNOWN carries code 0.
 */
package com.garderex.userapp.domain.model

enum class GroupBuyActivityStatus(val code: Int) {
    ACTIVE(1),
    FINISHED(2),
    ENDED(3),
    UNKNOWN(0),
}
