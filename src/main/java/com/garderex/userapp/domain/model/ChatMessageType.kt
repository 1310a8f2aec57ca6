/*
 * The kinds of chat entries: user messages, room events and errors.
 */
package com.garderex.userapp.domain.model

enum class ChatMessageType { CHAT, USER_JOIN, USER_LEAVE, LIKE, ROOM_STATUS, ORDER_PAID, EXPLAINING, MEMBER_BANNED, ERROR }
