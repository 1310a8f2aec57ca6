/*
 * Supplies an AliyunLiveService by passing the provider's Context to
 * AppModule.INSTANCE.provideAliyunLiveService. The result is checked for null before it is
 * returned.
 */
package com.garderex.userapp.di;

import android.content.Context;

import com.garderex.userapp.service.live.AliyunLiveService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAliyunLiveServiceFactory implements Factory<AliyunLiveService> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideAliyunLiveServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AliyunLiveService get() {
    return provideAliyunLiveService(contextProvider.get());
  }

  /**
   * Keeps the provider unread until get() is called.
   */
  public static AppModule_ProvideAliyunLiveServiceFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideAliyunLiveServiceFactory(contextProvider);
  }

  public static AliyunLiveService provideAliyunLiveService(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAliyunLiveService(context));
  }
}
