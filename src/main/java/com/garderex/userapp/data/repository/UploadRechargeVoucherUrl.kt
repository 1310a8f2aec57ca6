/*
 * Uploads a voucher image through uploadApi and returns its URL, for use as voucherUrl when
 * submitting a recharge transfer.
 */
package com.garderex.userapp.data.repository

internal suspend fun WalletRepositoryImpl.uploadRechargeVoucherUrl(
    bytes: ByteArray,
    fileName: String,
    mimeType: String,
): String = uploadApi.uploadImage(
    bytes = bytes,
    fileName = fileName,
    mimeType = mimeType,
    pid = 12,
    model = "zfb",
).url
