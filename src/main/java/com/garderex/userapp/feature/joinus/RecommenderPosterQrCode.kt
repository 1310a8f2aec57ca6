/*
 * Yields QR code PNG bytes for a URL, or null when there is none.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.platform.generateQrCodePng

fun recommenderPosterQrCode(url: String?): ByteArray? = url?.let { generateQrCodePng(it, 512) }
