package com.garderex.userapp.core.util

/** Freshness descriptor for a locally-cached value: a relative-time label and whether it is stale. */
data class CacheFreshness(val label: String, val isStale: Boolean)
