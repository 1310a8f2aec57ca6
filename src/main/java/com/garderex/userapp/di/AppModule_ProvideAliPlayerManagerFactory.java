/*
 * Obtains an AliPlayerManager from AppModule.INSTANCE, feeding it the Context that the provider
 * returns on each get(). A null result is refused with a NullPointerException.
 */
package com.garderex.userapp.di;

import android.content.Context;

import com.garderex.userapp.service.live.AliPlayerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAliPlayerManagerFactory implements Factory<AliPlayerManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAliPlayerManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AliPlayerManager get() {
    return provideAliPlayerManager(contextProvider.get());
  }

  public static AppModule_ProvideAliPlayerManagerFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideAliPlayerManagerFactory(contextProvider);
  }

  /**
   * Depends only on the Context, not on SharedModule, and can be called directly without a
   * factory.
   */
  public static AliPlayerManager provideAliPlayerManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAliPlayerManager(context));
  }
}
