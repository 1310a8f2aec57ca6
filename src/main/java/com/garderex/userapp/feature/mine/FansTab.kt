/*
 * Maps each follow list tab to its numeric followType code.
 */
package com.garderex.userapp.feature.mine

/** `followType` value of each tab: 0 = following, 1 = fans. */
enum class FansTab(val followType: Int) {
    FOLLOWING(followType = 0),
    FANS(followType = 1),
}
