/*
 * Reads the app's remote configuration (version and upgrade info, payment switches, pickup details,
 * withdrawal and integral deduction settings) from mini-program/config/info without the session token.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.skipAuth
import com.garderex.userapp.core.network.unwrapEnvelope
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get

interface MiniProgramConfigApi {
    suspend fun getConfig(): MiniProgramConfigDto
}

class MiniProgramConfigApiImpl(private val client: HttpClient) : MiniProgramConfigApi {
    override suspend fun getConfig(): MiniProgramConfigDto =
        client.get("mini-program/config/info") {
            skipAuth()
        }.unwrapEnvelope()
}
