/*
 * Named text styles of the app, each a TextStyle with size, line height and weight, so texts with
 * the same role look the same; screens copy a style to change one field. AppDialogStyles and
 * AppFormStyles take their text styles from here.
 */
package com.garderex.userapp.core.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object AppTypography {
    val pageTitle = TextStyle(fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.Medium)
    val sectionTitle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
    val section = sectionTitle
    val body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val hint = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    val caption = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
    val assistLabel = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
    val bottomTabLabel = TextStyle(fontSize = 10.sp, lineHeight = 14.sp)
    val button = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
    val buttonPrimary = button
    val submitButton = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
    val compactAction = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    val dialogBody = body
    val dialogAction = button
    val keyData = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold)
    val inlineAmount = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val largeAmount = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
    val smallSymbol = TextStyle(fontSize = 10.sp, lineHeight = 12.sp)
    val symbol = TextStyle(fontSize = 15.sp, lineHeight = 18.sp)
    val largeSymbol = TextStyle(fontSize = 20.sp, lineHeight = 24.sp)
    val agreementText = hint
    val agreementLink = hint

    /**
     * Not styles but the explicit values some rows set on top of a style: a line height that
     * follows the font size and a slightly opened letter spacing.
     */
    val proportionalLineHeight = 1.4.em
    val letterSpacing = 0.2.sp
}
