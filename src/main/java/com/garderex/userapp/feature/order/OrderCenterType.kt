/*
 * Lists the order categories that order-center tabs are keyed by.
 */
package com.garderex.userapp.feature.order

enum class OrderCenterType {
    MALL, GOLD, FLASH, GROUP, POSTAL_DEPOSIT, FACTORY, LOCK_PRICE, BEI_MALL
}
