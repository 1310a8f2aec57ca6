/*
 * Picks a receipt label for a message from string fields in its custom payload, comparing its
 * sequence number against the peer's read and delivered sequences.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImMessage

fun ImMessage.imsReceiptLabel(): String? {
    if (customPayload["ims_protocol"] != "3") return null
    val seq = customPayload["ims_seq"]?.toULongOrNull() ?: return null
    val peerRead = customPayload["ims_peer_read_seq"]?.toULongOrNull() ?: 0uL
    val peerDelivered = customPayload["ims_peer_delivered_seq"]?.toULongOrNull() ?: 0uL
    // Read outranks delivered: seq 5, read 4, delivered 5 gives the delivered label; a missing
    // peer field counts as 0.
    return when {
        peerRead >= seq -> "已读"
        peerDelivered >= seq -> "已送达"
        else -> "已发送"
    }
}
