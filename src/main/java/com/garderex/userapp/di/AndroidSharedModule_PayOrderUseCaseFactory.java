/*
 * Builds a PayOrderUseCase on each request by taking a SharedModule from the provider and letting
 * AndroidSharedModule.INSTANCE.payOrderUseCase create it.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.usecase.PayOrderUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_PayOrderUseCaseFactory implements Factory<PayOrderUseCase> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_PayOrderUseCaseFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  /**
   * The provider's get() runs first, then the module method, then the null check. An exception
   * from the provider ends the call before the module is touched.
   */
  @Override
  public PayOrderUseCase get() {
    return payOrderUseCase(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_PayOrderUseCaseFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_PayOrderUseCaseFactory(sharedModuleProvider);
  }

  public static PayOrderUseCase payOrderUseCase(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.payOrderUseCase(sharedModule));
  }
}
