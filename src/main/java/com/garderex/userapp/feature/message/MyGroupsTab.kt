/*
 * The two group tabs. MyGroupsState selects CREATED by default.
 */
package com.garderex.userapp.feature.message

enum class MyGroupsTab {
    CREATED,
    JOINED,
}
