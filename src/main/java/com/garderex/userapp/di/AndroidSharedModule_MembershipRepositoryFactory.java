/*
 * Produces a MembershipRepository on demand. get() asks the stored provider for a SharedModule and
 * routes it through the static membershipRepository method, which calls
 * AndroidSharedModule.INSTANCE.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.domain.repository.MembershipRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_MembershipRepositoryFactory implements Factory<MembershipRepository> {
  private final Provider<SharedModule> sharedModuleProvider;

  /**
   * Private, so create is the only way to obtain a factory.
   */
  private AndroidSharedModule_MembershipRepositoryFactory(
      Provider<SharedModule> sharedModuleProvider) {
    this.sharedModuleProvider = sharedModuleProvider;
  }

  @Override
  public MembershipRepository get() {
    return membershipRepository(sharedModuleProvider.get());
  }

  public static AndroidSharedModule_MembershipRepositoryFactory create(
      Provider<SharedModule> sharedModuleProvider) {
    return new AndroidSharedModule_MembershipRepositoryFactory(sharedModuleProvider);
  }

  /**
   * Can be used directly with an existing SharedModule. The module's result passes a non-null
   * check that throws NullPointerException on null.
   */
  public static MembershipRepository membershipRepository(SharedModule sharedModule) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.membershipRepository(sharedModule));
  }
}
