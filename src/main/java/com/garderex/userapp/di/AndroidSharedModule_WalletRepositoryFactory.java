/*
 * Resolves a WalletRepository. The SharedModule comes from the held provider,
 * AndroidSharedModule.INSTANCE.walletRepository builds the repository, and a null check guards the
 * result.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.WalletRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_WalletRepositoryFactory implements Factory<WalletRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  /**
   * Private; create is the public way in.
   */
  private AndroidSharedModule_WalletRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public WalletRepository get() {
    return walletRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_WalletRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_WalletRepositoryFactory(sharedModuleProvider);
  }

  /**
   * Static route for a caller that already has the SharedModule. It throws NullPointerException
   * instead of returning null.
   */
  public static WalletRepository walletRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.walletRepository(sharedModule));
  }
}
