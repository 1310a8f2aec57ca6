/*
 * Hilt module installed in the singleton component that builds the database driver factory, the
 * live service and the player manager from the application context. Each provider is scoped as a
 * singleton, so one instance is created on first injection and then shared for the app's whole
 * lifetime.
 */
package com.garderex.userapp.di

import android.content.Context
import com.garderex.userapp.core.database.DatabaseDriverFactory
import com.garderex.userapp.service.live.AliPlayerManager
import com.garderex.userapp.service.live.AliyunLiveService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * The application-context qualifier means the shared instances never hold an activity context.
     */
    @Provides
    @Singleton
    fun provideDatabaseDriverFactory(
        @ApplicationContext context: Context,
    ): DatabaseDriverFactory = DatabaseDriverFactory(context)

    @Provides
    @Singleton
    fun provideAliyunLiveService(
        @ApplicationContext context: Context,
    ): AliyunLiveService = AliyunLiveService(context)

    @Provides
    @Singleton
    fun provideAliPlayerManager(
        @ApplicationContext context: Context,
    ): AliPlayerManager = AliPlayerManager(context = context)
}
