/*
 * Note list tabs; declaration order differs from their type values.
 */
package com.garderex.userapp.feature.mine

enum class MineNoteTab(val type: Int) {
    NOTES(2), COLLECT(1), LIKED(0)
}
