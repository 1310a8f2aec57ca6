/*
 * Suspending start call by id, and a record-page fetch whose id defaults to null.
 */
package com.garderex.userapp.data.remote.api

interface ESignApi {
    suspend fun start(paramId: Long)
    suspend fun records(paramId: Long? = null): ESignRecordPageDto
}
