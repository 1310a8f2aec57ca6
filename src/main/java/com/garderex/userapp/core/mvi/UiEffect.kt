package com.garderex.userapp.core.mvi

/** ViewModel 向 UI 发出的一次性副作用。 */
interface UiEffect
