/*
 * Turns a SharedModule into a WithdrawRepository. get() fetches the module from its provider and
 * calls withdrawRepository, which forwards to AndroidSharedModule.INSTANCE and rejects a null
 * result.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.WithdrawRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_WithdrawRepositoryFactory implements Factory<WithdrawRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_WithdrawRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public WithdrawRepository get() {
    return withdrawRepository(sharedModuleProvider.get());
  }

  /**
   * Does not call the provider; the lookup waits for get().
   */
  public static AndroidSharedModule_WithdrawRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_WithdrawRepositoryFactory(sharedModuleProvider);
  }

  public static WithdrawRepository withdrawRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.withdrawRepository(sharedModule));
  }
}
