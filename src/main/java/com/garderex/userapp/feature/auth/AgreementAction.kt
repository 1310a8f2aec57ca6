/*
 * Enumerates three module-internal constants: Submit, WeChat and Alipay.
 */
package com.garderex.userapp.feature.auth

internal enum class AgreementAction {
  Submit,
  WeChat,
  Alipay,
}
