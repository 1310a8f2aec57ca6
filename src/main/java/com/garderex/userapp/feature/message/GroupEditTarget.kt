/*
 * The two group fields that can be edited.
 */
package com.garderex.userapp.feature.message

enum class GroupEditTarget { NAME, INTRODUCTION }
