/*
 * Conversation kinds, each paired with the short string stored in wireValue.
 */
package com.garderex.userapp.core.im

enum class ImScene(val wireValue: String) {
    PRIVATE("private"),
    CUSTOMER_SERVICE("cs"),
    GROUP("group")
}
