/*
 * Lists four public pages: password login, code login, register, forgot password.
 */
package com.garderex.userapp.feature.auth

enum class AuthPage { PasswordLogin, CodeLogin, Register, ForgotPassword }
