/*
 * Gives Android an ApiEnvironmentPersistence by passing every member on to
 * ApiEnvironmentKeyValuePersistence. That persistence keeps its data in AndroidKeyValueStorage
 * built from the given Context, under ApiConfig's environment namespace.
 */
package com.garderex.userapp

import android.content.Context
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironmentPersistence
import com.garderex.userapp.core.storage.AndroidKeyValueStorage
import com.garderex.userapp.core.storage.ApiEnvironmentKeyValuePersistence

class AndroidApiEnvironmentPersistence(context: Context) :
    ApiEnvironmentPersistence by ApiEnvironmentKeyValuePersistence(
        storage = AndroidKeyValueStorage(context),
        namespace = ApiConfig.environmentPersistenceNamespace,
    )
