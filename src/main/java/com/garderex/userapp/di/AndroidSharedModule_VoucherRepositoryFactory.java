/*
 * Provides a VoucherRepository. On each get() it obtains a SharedModule from the stored provider
 * and delegates creation to AndroidSharedModule.INSTANCE.voucherRepository.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.VoucherRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_VoucherRepositoryFactory implements Factory<VoucherRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_VoucherRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public VoucherRepository get() {
    return voucherRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_VoucherRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_VoucherRepositoryFactory(sharedModuleProvider);
  }

  /**
   * A null from the module results in NullPointerException, never a null return.
   */
  public static VoucherRepository voucherRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.voucherRepository(sharedModule));
  }
}
