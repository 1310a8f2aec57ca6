/*
 * Implements the IM client by submitting every outgoing message through one shared outbox. Each
 * send needs a logged-in user and reads the revision before submitting, then hands the outbox
 * result, the target, the user and that revision to sent. Text goes to the "messages" request and
 * media kinds go to "rich-messages", always with a client message id in the body. Overloads
 * without an id fill one in and delegate to the overloads that take one.
 */
package com.garderex.userapp.core.im.ims

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImMediaFile
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.im.ImUser
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ImsImClient(): ImClient {
    private var revision = 0L
    /**
     * Stays null until set; while null, every send throws before anything is submitted.
     */
    private var user: ImUser? = null
    private val outbox = ImsOutbox()
    /**
     * Chooses a client message id, then delegates to the overload below.
     */
    override suspend fun sendText(target: ImTarget, text: String, senderName: String?): ImMessage {
        // The platform marker text in customer service gets a key derived from the conversation round
        val key = if (target.scene == ImScene.CUSTOMER_SERVICE && text == "@@SB_CS_PLATFORM_V1@@{\"platform\":\"kmp_app\"}") {
            // The conversation is fetched first so the marker's key depends only on the
            // conversation id and its round.
            val conversation = sendConversation(target)
            "ims-platform-${conversation.text("id")}-${conversation.roundId()}"
        } else key()
        return sendText(target, text, senderName, key)
    }
    override suspend fun sendText(target: ImTarget, text: String, senderName: String?, clientMessageId: String): ImMessage {
        val me = user ?: error("客服尚未登录")
        // Captured before the suspending submit, so sent gets the revision as it stood before this
        // send.
        val before = revision
        // The same id is passed to messageRequest and written into the body as client_msg_id.
        return sent(outbox.submit(messageRequest(target, clientMessageId, "messages", buildJsonObject {
            put("client_msg_id", clientMessageId); put("text", text)
        })), target, me, before)
    }

    /**
     * Id-less media overloads draw a fresh key() and reuse the explicit-id path.
     */
    override suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String?) = sendImage(target, file, senderName, key())
    override suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String?, clientMessageId: String) = media(target, file, "image", clientMessageId)
    override suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String?) = sendVideo(target, file, senderName, key())
    override suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String?, clientMessageId: String) = media(target, file, "video", clientMessageId)
    override suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String?) = sendAudio(target, file, senderName, key())
    override suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String?, clientMessageId: String) = media(target, file, "audio", clientMessageId)
    override suspend fun sendEmoji(target: ImTarget, file: ImMediaFile, payload: Map<String, String>, senderName: String?, clientMessageId: String) = media(target, file, "emoji", clientMessageId)
    override suspend fun sendEmoji(target: ImTarget, file: ImMediaFile, payload: Map<String, String>, senderName: String?) = media(target, file, "emoji", key())
    /**
     * The type string, such as "image" or "emoji", becomes message_type, and duration comes from
     * the file.
     */
    private suspend fun media(target: ImTarget, file: ImMediaFile, type: String, key: String): ImMessage {
        val me = user ?: error("客服尚未登录")
        val before = revision
        return sent(outbox.submit(messageRequest(target, key, "rich-messages", buildJsonObject {
            put("client_msg_id", key); put("message_type", type); put("duration", file.durationSeconds)
        }, file)), target, me, before)
    }

    /**
     * Delegates with a fresh key(), like the other id-less overloads.
     */
    override suspend fun sendCustom(target: ImTarget, customType: String, payload: Map<String, String>, senderName: String?) =
        sendCustom(target, customType, payload, senderName, key())
}
