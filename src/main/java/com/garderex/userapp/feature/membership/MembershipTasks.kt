/*
 * Defines the fixed list of membership tasks, with their reward text and navigation routes, plus
 * helpers that format a level label, decide whether the profile task is done, and pick a
 * completed-state label or a route for a task. The label and route lookups find a task by
 * comparing against the exact title strings in this list, so those titles must stay identical and
 * unique.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.domain.model.User
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.vip_task_buy
import userapp.shared.generated.resources.vip_task_checkin
import userapp.shared.generated.resources.vip_task_consume
import userapp.shared.generated.resources.vip_task_profile
import userapp.shared.generated.resources.vip_task_sell
import userapp.shared.generated.resources.vip_task_upgrade

/**
 * These are beibi reward amounts; the profile and sign-in values match the amounts written in
 * their tasks' reward text.
 */
const val MEMBERSHIP_CONSUME_BEIBI_PER_YUAN = 1
const val MEMBERSHIP_DAILY_SIGN_BEIBI = 5
const val MEMBERSHIP_PROFILE_BEIBI = 50

val membershipTasks = listOf(
    MembershipTask(
        title = "完善基本资料",
        reward = "获得200成长值,50贝币",
        icon = Res.drawable.vip_task_profile,
        route = "profile",
    ),
    MembershipTask(
        title = "每日签到",
        reward = "获得5贝币",
        icon = Res.drawable.vip_task_checkin,
        route = "bei_mall",
    ),
    MembershipTask(
        title = "买料",
        reward = "每买黄金1g,获得10成长值,10贝币\n每买铂金1g,获得5成长值,5贝币\n每买白银5g,获得1成长值,1贝币",
        icon = Res.drawable.vip_task_buy,
        route = "gold_bar_list",
    ),
    MembershipTask(
        title = "卖料",
        reward = "每卖黄金1g,获得10成长值,10贝币\n每卖铂金1g,获得5成长值,5贝币\n每卖白银5g,获得1成长值,1贝币",
        icon = Res.drawable.vip_task_sell,
        route = "sell_metal",
    ),
    MembershipTask(
        title = "消费",
        reward = "每消费1元工费,获得1成长值,1贝币",
        icon = Res.drawable.vip_task_consume,
        route = "main",
    ),
    MembershipTask(
        title = "升级SVIP",
        reward = "升级SVIP解锁更多功能,加速成长值成长",
        icon = Res.drawable.vip_task_upgrade,
        route = "membership_renew",
    ),
)

/**
 * Negative levels are clamped to zero, so -2 gives "Lv.0" while 3 gives "Lv.3".
 */
fun membershipLevelLabel(level: Int): String = "Lv.${level.coerceAtLeast(0)}"

// The profile counts as complete once every basic field is filled in.
fun membershipProfileCompleted(user: User?): Boolean =
    user != null &&
        user.nickname.isNotBlank() &&
        !user.avatarUrl.isNullOrBlank() &&
        (user.age ?: 0) > 0 &&
        !user.address.isNullOrBlank() &&
        !user.signature.isNullOrBlank()

/**
 * Only the profile and sign-in tasks can get a label; any other title, or a task not yet done,
 * yields null.
 */
fun membershipTaskCompletedLabel(title: String, profileCompleted: Boolean, signedToday: Boolean): String? =
    when {
        title == "完善基本资料" && profileCompleted -> "已完善"
        title == "每日签到" && signedToday -> "已签到"
        else -> null
    }

/**
 * Returns the route of the first task whose title matches exactly, or null for an unknown title.
 */
fun membershipTaskRoute(task: String): String? =
    membershipTasks.firstOrNull { it.title == task }?.route
