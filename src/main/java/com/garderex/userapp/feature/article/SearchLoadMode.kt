/*
 * Names the three ways a search load runs: first load, refresh, or append.
 */
package com.garderex.userapp.feature.article

enum class SearchLoadMode { INITIAL, REFRESH, APPEND }
