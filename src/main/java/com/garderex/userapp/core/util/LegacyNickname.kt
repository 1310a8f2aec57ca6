/*
 * Defines a String extension that returns its receiver after one literal replace call.
 */
package com.garderex.userapp.core.util

fun String.displayLegacyNickname(): String = replace("", "")
