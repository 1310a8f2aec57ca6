/*
 * Produces a DatabaseDriverFactory, the type the SharedModule factory takes as its first input. It
 * builds the value from the provider's Context through
 * AppModule.INSTANCE.provideDatabaseDriverFactory.
 */
package com.garderex.userapp.di;

import android.content.Context;

import com.garderex.userapp.core.database.DatabaseDriverFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDatabaseDriverFactoryFactory implements Factory<DatabaseDriverFactory> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseDriverFactoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DatabaseDriverFactory get() {
    return provideDatabaseDriverFactory(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseDriverFactoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseDriverFactoryFactory(contextProvider);
  }

  /**
   * Throws NullPointerException if the module returns null.
   */
  public static DatabaseDriverFactory provideDatabaseDriverFactory(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabaseDriverFactory(context));
  }
}
