/*
 * Forwards webpage sharing to WeChatAuth and returns its Result unchanged.
 */
package com.garderex.userapp.core.platform

object WeChatShare {
    suspend fun shareWebpage(share: WeChatWebpageShare): Result<Unit> =
        WeChatAuth.shareWebpage(share)
}
