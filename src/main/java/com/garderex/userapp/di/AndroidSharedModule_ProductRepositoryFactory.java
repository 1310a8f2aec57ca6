/*
 * Creates a ProductRepository from a SharedModule. get() obtains the module from the stored
 * provider and calls the static productRepository, which forwards to AndroidSharedModule.INSTANCE.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.ProductRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_ProductRepositoryFactory implements Factory<ProductRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_ProductRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public ProductRepository get() {
    return productRepository(sharedModuleProvider.get());
  }

  /**
   * Wraps the given provider without calling it, so nothing is built until get() runs.
   */
  public static AndroidSharedModule_ProductRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_ProductRepositoryFactory(sharedModuleProvider);
  }

  /**
   * A null from the module becomes a NullPointerException here.
   */
  public static ProductRepository productRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.productRepository(sharedModule));
  }
}
