/*
 * Maps any account to a null content type, ignoring the account.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.UserAccount

private object BankManageNoContentType : (UserAccount) -> Nothing? {
    override fun invoke(item: UserAccount): Nothing? = null
}
