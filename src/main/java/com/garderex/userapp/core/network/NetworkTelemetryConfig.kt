package com.garderex.userapp.core.network

import com.garderex.userapp.core.telemetry.TelemetryClient

/** 网络层遥测宿主配置。 */
class NetworkTelemetryConfig {
    /** 遥测客户端；可为 null。 */
    var telemetry: TelemetryClient? = null
}
