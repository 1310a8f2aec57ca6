/*
 * Resolves a list index to the content type computed for the account at that position.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.UserAccount

private class BankManageContentTypeLookup(
    private val contentType: (UserAccount) -> Any?,
    private val items: List<UserAccount>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
