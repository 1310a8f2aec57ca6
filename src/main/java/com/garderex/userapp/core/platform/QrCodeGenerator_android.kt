/*
 * Android versions of two platform functions: one renders text as a QR code PNG through ZXing and
 * an Android bitmap, and the other formats a timestamp as a Chinese date.
 */
package com.garderex.userapp.core.platform

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun generateQrCodePng(content: String, sizePx: Int): ByteArray? {
    // Blank text or a non-positive size returns null, and so does any failure inside, including a
    // PNG encode that reports false.
    if (content.isBlank() || sizePx <= 0) return null
    return runCatching {
        val writer = QRCodeWriter()
        // The hints ask for UTF-8 text, medium error correction and a one-module margin.
        val matrix: BitMatrix = writer.encode(
            content,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
        )
        // Pixels are row-major at index y * sizePx + x, opaque black for set modules and opaque
        // white otherwise.
        val pixels = IntArray(sizePx * sizePx)
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        for (y in 0 until sizePx) {
            val offset = y * sizePx
            for (x in 0 until sizePx) {
                pixels[offset + x] = if (matrix[x, y]) black else white
            }
        }
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
        val bytes = ByteArrayOutputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            output.toByteArray()
        }
        bitmap.recycle()
        bytes
    }.getOrNull()
}

fun formatChineseLocalDate(epochMillis: Long): String {
    // Uses the default time zone; for example, epoch 0 prints as 1970年01月01日 in UTC+8.
    return SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(Date(epochMillis))
}
