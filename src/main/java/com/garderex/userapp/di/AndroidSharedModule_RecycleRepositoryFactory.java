/*
 * Hands out a RecycleRepository. On every get() a SharedModule is fetched from the provider and
 * passed to AndroidSharedModule.INSTANCE.recycleRepository, whose result must not be null.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.RecycleRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_RecycleRepositoryFactory implements Factory<RecycleRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  /**
   * Private constructor; instances come only from create.
   */
  private AndroidSharedModule_RecycleRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public RecycleRepository get() {
    return recycleRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_RecycleRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_RecycleRepositoryFactory(sharedModuleProvider);
  }

  /**
   * Also serves callers that already hold a SharedModule and need no factory. It throws
   * NullPointerException if the module yields null.
   */
  public static RecycleRepository recycleRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.recycleRepository(sharedModule));
  }
}
