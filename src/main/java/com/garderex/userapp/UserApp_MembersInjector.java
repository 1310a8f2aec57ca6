/*
 * Sets the injected SharedModule field on a UserApp instance. create wraps a provider, and
 * injectMembers gets a value from it and passes that value to the static setter, which assigns the
 * field directly.
 */
package com.garderex.userapp;

import com.garderex.userapp.core.di.SharedModule;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class UserApp_MembersInjector implements MembersInjector<UserApp> {
  private final Provider<SharedModule> sharedModuleProvider;

  private UserApp_MembersInjector(Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public void injectMembers(UserApp instance) {
    // The provider is asked on every call, so injecting again reassigns the field with whatever
    // the provider returns at that moment.
    injectSharedModule(instance, sharedModuleProvider.get());
  }

  public static MembersInjector<UserApp> create(Provider<SharedModule> sharedModuleProvider) {
    return new UserApp_MembersInjector(sharedModuleProvider);
  }

  public static void injectSharedModule(UserApp instance, SharedModule sharedModule) {
    instance.sharedModule = sharedModule;
  }
}
