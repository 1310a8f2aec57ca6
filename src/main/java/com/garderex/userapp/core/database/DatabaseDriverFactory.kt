/*
 * Builds SQLDelight drivers from a stored lambda; the Context constructor makes an Android SQLite
 * driver over a fixed database file.
 */
package com.garderex.userapp.core.database

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.garderex.userapp.data.local.AppDatabase

class DatabaseDriverFactory(createDriver: () -> SqlDriver) {

    private val driverProvider: () -> SqlDriver = createDriver

    constructor(context: Context) : this(
        createDriver = {
            AndroidSqliteDriver(
                AppDatabase.schema,
                context,
                "liveshop.db",
            )
        },
    )

    /**
     * Invokes the lambda each time, so every call makes a new driver.
     */
    fun createDriver(): SqlDriver = driverProvider()
}
