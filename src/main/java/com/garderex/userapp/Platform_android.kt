/*
 * Android binding of getPlatform, which returns a new AndroidPlatform on every call.
 */
package com.garderex.userapp

fun getPlatform(): Platform = AndroidPlatform()
