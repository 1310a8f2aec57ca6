/*
 * Supplies a SearchProductsUseCase by asking its provider for a SharedModule and passing it to
 * AndroidSharedModule.INSTANCE.searchProductsUseCase. The returned object is checked for null
 * before it is handed back.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.usecase.SearchProductsUseCase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_SearchProductsUseCaseFactory implements Factory<SearchProductsUseCase> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_SearchProductsUseCaseFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public SearchProductsUseCase get() {
    return searchProductsUseCase(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_SearchProductsUseCaseFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_SearchProductsUseCaseFactory(sharedModuleProvider);
  }

  /**
   * Static entry point that skips the provider.
   */
  public static SearchProductsUseCase searchProductsUseCase(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.searchProductsUseCase(sharedModule));
  }
}
