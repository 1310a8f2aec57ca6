/*
 * Names the two password kinds that can be edited: login and pay.
 */
package com.garderex.userapp.feature.mine

enum class PasswordEditTab { LOGIN, PAY }
