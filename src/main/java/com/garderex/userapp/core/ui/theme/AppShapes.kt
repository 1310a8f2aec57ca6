/*
 * Shared Compose corner shapes, so components with the same role round their corners the same way;
 * each value is an immutable shape built once, when the object is first used.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AppShapes {
    val tag = RoundedCornerShape(4.dp)
    val card = RoundedCornerShape(8.dp)
    val largeCard = RoundedCornerShape(12.dp)
    val input = RoundedCornerShape(8.dp)
    val image = RoundedCornerShape(8.dp)
    val dialog = RoundedCornerShape(16.dp)
    val bottomSheet = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    /**
     * The integer argument is a percentage, so 50 rounds each corner by half the shorter side and
     * gives fully round ends at any size.
     */
    val pill = RoundedCornerShape(50)
    val messageBubble = RoundedCornerShape(20.dp)
    val circle = CircleShape
    val cardTop = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
    val cardStart = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp)
    val cardEnd = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)
    val cornerTag = RoundedCornerShape(topStart = 8.dp, bottomEnd = 8.dp)
    val imageOverlay = RoundedCornerShape(bottomStart = 8.dp)
}
