/*
 * Provides the quick-login account options as a read-only list with no entries.
 */
package com.garderex.userapp.feature.auth

val quickLoginAccounts: List<QuickLoginAccount> = emptyList()
