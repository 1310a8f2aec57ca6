/*
 * Supplies a content-type lambda that returns null for every item.
 */
package com.garderex.userapp.feature.review

private val NullItemContentType: (Any?) -> Any? = { null }
