/*
 * Exposes SharedModule as a Compose composition local whose default throws, so reading it without
 * a provider above fails at once.
 */
package com.garderex.userapp.core.di

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * SharedModule 的 Compose [CompositionLocal]。
 *
 * 必须在平台入口的根上调用 `CompositionLocalProvider(LocalSharedModule provides sharedModule) { ... }`。
 */
val LocalSharedModule: ProvidableCompositionLocal<SharedModule> = compositionLocalOf {
    // Runs only when nothing provides a value, throwing IllegalStateException instead of returning
    // a fallback SharedModule.
    error("LocalSharedModule 尚未提供：请在平台入口的 Compose 根处注入 SharedModule")
}
