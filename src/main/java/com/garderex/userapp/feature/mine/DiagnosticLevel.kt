/*
 * Declares the four status levels a diagnostic check can report.
 */
package com.garderex.userapp.feature.mine

/**
 * Diagnostic status levels.
 *
 * 诊断等级。
 */
internal enum class DiagnosticLevel {
    NORMAL,
    ATTENTION,
    ABNORMAL,
    UNAVAILABLE,
}
