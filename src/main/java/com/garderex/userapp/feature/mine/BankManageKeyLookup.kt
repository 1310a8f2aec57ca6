/*
 * Resolves a list index to the key computed for the account at that position.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.UserAccount

private class BankManageKeyLookup(
    private val key: (UserAccount) -> Any,
    private val items: List<UserAccount>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
