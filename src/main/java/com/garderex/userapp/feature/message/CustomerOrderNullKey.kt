/*
 * Key selector that ignores its argument and always returns null.
 */
package com.garderex.userapp.feature.message

object CustomerOrderNullKey : (Any?) -> Any? { override fun invoke(p1: Any?): Any? = null }
