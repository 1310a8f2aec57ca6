/*
 * Supplies a content-type function that returns null for every item, giving all items the same
 * type.
 */
package com.garderex.userapp.feature.mine

val NullItemContentType: (Any?) -> Nothing? = { null }
