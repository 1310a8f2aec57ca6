/*
 * Fills the two injected fields of a MainActivity from a pair of Dagger providers. create builds
 * an injector that holds both providers, and injectMembers calls get on each one and passes the
 * result to the static setters. Those setters write the fields directly and can also be called on
 * their own to set a single field.
 */
package com.garderex.userapp;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.service.live.AliyunLiveService;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SharedModule> sharedModuleProvider;

  private final Provider<AliyunLiveService> aliyunLiveServiceProvider;

  private MainActivity_MembersInjector(Provider<SharedModule> sharedModuleProvider,
      Provider<AliyunLiveService> aliyunLiveServiceProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
    this.aliyunLiveServiceProvider = aliyunLiveServiceProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // SharedModule is assigned before AliyunLiveService, and the providers are queried again on
    // every call, so injecting twice may replace both fields with new objects.
    injectSharedModule(instance, sharedModuleProvider.get());
    injectAliyunLiveService(instance, aliyunLiveServiceProvider.get());
  }

  public static MembersInjector<MainActivity> create(Provider<SharedModule> sharedModuleProvider,
      Provider<AliyunLiveService> aliyunLiveServiceProvider) {
    return new MainActivity_MembersInjector(sharedModuleProvider, aliyunLiveServiceProvider);
  }

  public static void injectSharedModule(MainActivity instance, SharedModule sharedModule) {
    instance.sharedModule = sharedModule;
  }

  public static void injectAliyunLiveService(MainActivity instance,
      AliyunLiveService aliyunLiveService) {
    instance.aliyunLiveService = aliyunLiveService;
  }
}
