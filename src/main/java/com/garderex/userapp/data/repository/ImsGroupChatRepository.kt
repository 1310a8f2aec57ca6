/*
 * Builds GroupChat models from JSON objects, using small helpers for the numeric id and for
 * boolean flags.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.im.ims.text
import com.garderex.userapp.domain.model.GroupChat
import com.garderex.userapp.domain.model.GroupMember
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * String.toLong throws NumberFormatException when the text is not a whole number.
 */
private fun JsonObject.id(): Long = text("conversation_id").toLong()

/**
 * Gives false when the key is missing or its value is not a boolean literal. A non-primitive value
 * makes jsonPrimitive throw.
 */
private fun JsonObject.flag(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull == true

/**
 * A blank avatar becomes null, and a missing member_count becomes 0. A missing or non-array
 * members value gives an empty list. application_status is null unless it is an int.
 */
private fun JsonObject.group(): GroupChat = GroupChat(
    id = id(),
    code = text("code"),
    name = text("name"),
    introduction = text("introduction"),
    avatar = text("avatar").ifBlank { null },
    isInGroup = flag("is_in_group"),
    isOwner = flag("is_owner"),
    isAdmin = flag("is_admin"),
    ownerUserId = text("owner_user_id").toLong(),
    memberCount = this["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
    members = (this["members"] as? JsonArray).orEmpty().map { it.jsonObject.let { m -> GroupMember(m.text("user_id").toLong(), m.text("nickname"), m.text("avatar")) } },
    showOnProfile = flag("show_on_profile"),
    isFull = flag("is_full"),
    applicationStatus = this["application_status"]?.jsonPrimitive?.intOrNull
)
