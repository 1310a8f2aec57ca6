/*
 * Names the two safety actions a user can take: report or block.
 */
package com.garderex.userapp.feature.mine

enum class PersonalSafetyAction { REPORT, BLOCK }
