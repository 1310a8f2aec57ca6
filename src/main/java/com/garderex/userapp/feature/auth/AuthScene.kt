/*
 * Lists three internal scenes, with login not split by method.
 */
package com.garderex.userapp.feature.auth

internal enum class AuthScene { Login, Register, ForgotPassword }
