/*
 * Opens a single AppDatabase lazily, asking the factory for a driver only on first access.
 */
package com.garderex.userapp.core.database

import com.garderex.userapp.data.local.AppDatabase

class DatabaseProvider(
    driverFactory: DatabaseDriverFactory,
) {

    val database: AppDatabase by lazy { AppDatabase(driverFactory.createDriver()) }
}
