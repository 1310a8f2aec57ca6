/*
 * Declares the IM operations the app uses: connection state and events as flows, conversation
 * listing, group subscription, history paging, sending text and media, and read or removal
 * handling. Each send method has an overload that takes a clientMessageId. By default that
 * overload drops the id and calls the plain form, so an implementation that ignores ids needs only
 * the plain form. Emoji and custom sends throw unless overridden, and message recovery returns
 * null by default.
 */
package com.garderex.userapp.core.im

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** IM 能力的抽象，不暴露具体 IM SDK 类型。 */
interface ImClient {
    val connectionState: StateFlow<ImConnectionState>
    val events: SharedFlow<ImEvent>
    suspend fun connect(user: ImUser)
    fun disconnect()
    suspend fun latestConversations(): List<ImConversation>
    suspend fun subscribeGroups(groupIds: List<String>)
    suspend fun unsubscribeGroups(groupIds: List<String>)
    /**
     * With the defaults, null is passed as beforeTimestamp and up to 20 messages are requested.
     */
    suspend fun history(target: ImTarget, beforeTimestamp: Long? = null, limit: Int = 20): List<ImMessage>
    suspend fun sendText(target: ImTarget, text: String, senderName: String): ImMessage

    /**
     * This default discards clientMessageId and forwards to the three-argument form.
     */
    suspend fun sendText(
        target: ImTarget,
        text: String,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendText(target, text, senderName)

    suspend fun sendImage(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage
    suspend fun sendImage(
        target: ImTarget,
        file: ImMediaFile,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendImage(target, file, senderName)
    suspend fun sendVideo(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage
    suspend fun sendVideo(
        target: ImTarget,
        file: ImMediaFile,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendVideo(target, file, senderName)

    suspend fun sendAudio(target: ImTarget, file: ImMediaFile, senderName: String): ImMessage
    suspend fun sendAudio(
        target: ImTarget,
        file: ImMediaFile,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendAudio(target, file, senderName)
    suspend fun sendEmoji(
        target: ImTarget,
        file: ImMediaFile,
        payload: Map<String, String>,
        senderName: String,
    ): ImMessage {
        // error throws IllegalStateException; the clientMessageId overload also ends here unless
        // either form is overridden.
        error("当前平台不支持内置图片表情")
    }

    suspend fun sendEmoji(
        target: ImTarget,
        file: ImMediaFile,
        payload: Map<String, String>,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendEmoji(target, file, payload, senderName)

    suspend fun sendCustom(
        target: ImTarget,
        customType: String,
        payload: Map<String, String>,
        senderName: String,
    ): ImMessage {
        // Throws IllegalStateException unless an implementation overrides this.
        error("当前平台不支持自定义消息")
    }

    suspend fun sendCustom(
        target: ImTarget,
        customType: String,
        payload: Map<String, String>,
        senderName: String,
        clientMessageId: String,
    ): ImMessage = sendCustom(target, customType, payload, senderName)

    /**
     * Returns null by default, meaning no message is found for the id.
     */
    suspend fun recoverMessage(target: ImTarget, clientMessageId: String): ImMessage? = null
    suspend fun markAsRead(target: ImTarget)
    suspend fun removeConversation(conversation: ImConversation)
    /**
     * Does nothing by default, so the registrar is ignored unless overridden.
     */
    fun setCustomerServiceRegistrar(registrar: suspend (account: String, nick: String) -> Unit) {}
}
