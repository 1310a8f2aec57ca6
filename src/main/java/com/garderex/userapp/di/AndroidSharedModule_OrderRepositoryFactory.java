/*
 * Resolves an OrderRepository by reading a SharedModule from its provider and delegating to
 * AndroidSharedModule.INSTANCE.orderRepository, with a null check on the way out.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.OrderRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_OrderRepositoryFactory implements Factory<OrderRepository> {
  /**
   * The only state the factory keeps; it is read once per get() call.
   */
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_OrderRepositoryFactory(Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public OrderRepository get() {
    return orderRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_OrderRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_OrderRepositoryFactory(sharedModuleProvider);
  }

  /**
   * Throws NullPointerException if the module returns null, so callers never receive a null
   * repository.
   */
  public static OrderRepository orderRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.orderRepository(sharedModule));
  }
}
