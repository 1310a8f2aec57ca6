/*
 * Creates SecureTokenStorage from an Android Context. get() takes the Context from the provider,
 * and AndroidSharedModule.INSTANCE.secureTokenStorage turns it into storage. It depends only on
 * the Context, not on SharedModule.
 */
package com.garderex.userapp.di;

import android.content.Context;

import com.garderex.userapp.core.platform.SecureTokenStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_SecureTokenStorageFactory implements Factory<SecureTokenStorage> {
  private final Provider<Context> contextProvider;

  private AndroidSharedModule_SecureTokenStorageFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SecureTokenStorage get() {
    return secureTokenStorage(contextProvider.get());
  }

  public static AndroidSharedModule_SecureTokenStorageFactory create(
      Provider<Context> contextProvider) {
    return new AndroidSharedModule_SecureTokenStorageFactory(contextProvider);
  }

  /**
   * Throws NullPointerException when the module returns null.
   */
  public static SecureTokenStorage secureTokenStorage(Context context) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.secureTokenStorage(context));
  }
}
