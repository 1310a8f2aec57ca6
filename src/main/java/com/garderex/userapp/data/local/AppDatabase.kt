/*
 * Groups six query objects behind one Transacter so their statements can run in shared
 * transactions. The companion object supplies the schema and builds instances from a SqlDriver,
 * passing both jobs to the getSchema and newInstance extensions.
 */
package com.garderex.userapp.data.local

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.garderex.userapp.data.local.shared.schema
import com.garderex.userapp.data.local.shared.newInstance

interface AppDatabase : Transacter {
    val cartQueries: CartQueries

    val imsOutboxQueries: ImsOutboxQueries

    val lockPriceOrderQueries: LockPriceOrderQueries

    val orderHistoryQueries: OrderHistoryQueries

    val productQueries: ProductQueries

    val sessionQueries: SessionQueries

    companion object {
        /**
         * This is a getter, so the generated schema is looked up again on every access instead of caching the result.
         */
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AppDatabase::class.schema

        /**
         * Because this is an operator invoke, callers can write AppDatabase(driver) as if calling
         * a constructor.
         */
        operator fun invoke(driver: SqlDriver): AppDatabase = AppDatabase::class.newInstance(driver)
    }
}
