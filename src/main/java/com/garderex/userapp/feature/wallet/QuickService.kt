/*
 * Pairs a quick service name with its drawable icon, private to this file.
 */
package com.garderex.userapp.feature.wallet

import org.jetbrains.compose.resources.DrawableResource

private data class QuickService(val name: String, val icon: DrawableResource)
