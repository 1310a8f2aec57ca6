/*
 * Encodes a rendered poster bitmap into PNG bytes through the platform encoder.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.ui.graphics.ImageBitmap

import com.garderex.userapp.core.platform.encodePosterPng

fun recommenderPosterPng(bitmap: ImageBitmap): ByteArray = encodePosterPng(bitmap)
