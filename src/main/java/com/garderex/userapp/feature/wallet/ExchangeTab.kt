/*
 * Pairs an integer key with a title; it is private to this file.
 */
package com.garderex.userapp.feature.wallet

private data class ExchangeTab(val key: Int, val title: String)
