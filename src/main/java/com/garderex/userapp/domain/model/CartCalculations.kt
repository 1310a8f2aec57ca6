/*
 * Pure cart arithmetic: quantities are clamped to 1..999 and then to stock, a subtotal multiplies
 * the fen amount by the clamped quantity, and a checkout total adds up only the available items.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

const val CART_QUANTITY_MIN = 1
const val CART_QUANTITY_MAX = 999

fun clampQuantity(quantity: Int): Int =
    quantity.coerceIn(CART_QUANTITY_MIN, CART_QUANTITY_MAX)

fun cartQuantityLimit(stock: Int): Int = stock.coerceIn(0, CART_QUANTITY_MAX)

/**
 * A stock below 1 still allows one unit; for example, quantity 5 with stock 0 gives 1, and with
 * stock 3 gives 3.
 */
fun clampQuantityToStock(quantity: Int, stock: Int): Int =
    clampQuantity(quantity).coerceAtMost(cartQuantityLimit(stock).coerceAtLeast(CART_QUANTITY_MIN))

fun subtotal(unitPrice: Money, quantity: Int): Money =
    Money.ofFen(unitPrice.fen * clampQuantity(quantity))

/** Sums the subtotals of the available items only. */
fun checkoutTotal(items: List<CartItem>): Money =
    items.filter { it.available }.fold(Money.ofFen(0L)) { total, item -> total + item.subtotal }

/**
 * The server cart wins; local items are dropped.
 */
fun mergeCart(local: List<CartItem>, server: List<CartItem>): List<CartItem> = server.toList()
