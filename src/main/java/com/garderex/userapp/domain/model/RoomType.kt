/*
 * Maps integer codes to room types, falling back to MERCHANT for unknown codes.
 */
package com.garderex.userapp.domain.model

 enum class RoomType(
    val code: Int,
) {
    MERCHANT(1),
    TALENT(2),
    ;

    companion object {
        fun fromCode(code: Int): RoomType = entries.firstOrNull { it.code == code } ?: MERCHANT
    }
}
