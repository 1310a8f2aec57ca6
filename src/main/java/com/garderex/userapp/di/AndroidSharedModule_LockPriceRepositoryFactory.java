/*
 * Supplies a LockPriceRepository by pulling a SharedModule from the held provider and handing it
 * to AndroidSharedModule.INSTANCE. Nothing is cached here, so every get() asks the provider and
 * then the module again.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.LockPriceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_LockPriceRepositoryFactory implements Factory<LockPriceRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  /**
   * Private, so create is the only way to obtain a factory.
   */
  private AndroidSharedModule_LockPriceRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public LockPriceRepository get() {
    return lockPriceRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_LockPriceRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_LockPriceRepositoryFactory(sharedModuleProvider);
  }

  /**
   * Callable without a factory instance; a null result from the module throws NullPointerException
   * instead of reaching the caller.
   */
  public static LockPriceRepository lockPriceRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.lockPriceRepository(sharedModule));
  }
}
