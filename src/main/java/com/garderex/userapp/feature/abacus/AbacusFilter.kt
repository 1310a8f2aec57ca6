/*
 * Lists the three filter choices carried by ChangeFilter: all, buy, sell.
 */
package com.garderex.userapp.feature.abacus

enum class AbacusFilter {
    ALL,
    BUY,
    SELL,
}
