package com.garderex.userapp.core.privacy

/**
 * Steps of the privacy consent gate: first prompt, refusal confirmation, declined.
 */
internal enum class ConsentGateStep { INITIAL, CONFIRM_REFUSAL, DECLINED }
