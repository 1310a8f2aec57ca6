/*
 * Only one popup can be chosen at a time; NONE means no popup is open.
 */
package com.garderex.userapp.feature.joinus

enum class RecommendPopup { NONE, INVITE, INCOME, WITHDRAW_RECORDS, WITHDRAW }
