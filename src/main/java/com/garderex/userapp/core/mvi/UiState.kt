package com.garderex.userapp.core.mvi

/** 表示一次页面的不可变状态快照。 */
interface UiState
