/*
 * Builds a fixed marker string: the prefix, then JSON carrying the platform id.
 */
package com.garderex.userapp.core.im

/** 用户端平台标识，编译期固定。 */
object CustomerServicePlatform {
    const val id = "kmp_app"
    const val prefix = "@@SB_CS_PLATFORM_V1@@"
    const val text = "$prefix{\"platform\":\"$id\"}"
}
