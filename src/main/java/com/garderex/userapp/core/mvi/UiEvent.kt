package com.garderex.userapp.core.mvi

/** UI 向 ViewModel 发送的事件。 */
interface UiEvent
