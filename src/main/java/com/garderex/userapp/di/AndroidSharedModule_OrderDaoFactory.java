/*
 * Yields an OrderDao from a SharedModule obtained through the held provider, delegating
 * construction to AndroidSharedModule.INSTANCE.orderDao.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.data.local.OrderDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_OrderDaoFactory implements Factory<OrderDao> {
  private final Provider<SharedModule> sharedModuleProvider;

  private AndroidSharedModule_OrderDaoFactory(Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public OrderDao get() {
    return orderDao(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_OrderDaoFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_OrderDaoFactory(sharedModuleProvider);
  }

  public static OrderDao orderDao(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.orderDao(sharedModule));
  }
}
