/*
 * Pairs a drawer label with the route it opens, or null when there is none.
 */
package com.garderex.userapp.feature.main

data class BusinessDrawerEntry(val label: String, val route: String?)
