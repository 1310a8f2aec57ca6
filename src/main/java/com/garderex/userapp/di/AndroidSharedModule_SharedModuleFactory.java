/*
 * Assembles a SharedModule from four inputs, each drawn from its own provider: a database driver
 * factory, secure token storage, key-value storage and a file cache backend. get() resolves all
 * four and hands them to AndroidSharedModule.INSTANCE.sharedModule. The other factories in this
 * package consume a Provider<SharedModule>, the type this class produces.
 */
package com.garderex.userapp.di;

import com.garderex.userapp.core.database.DatabaseDriverFactory;
import com.garderex.userapp.core.di.SharedModule;
import com.garderex.userapp.core.platform.SecureTokenStorage;
import com.garderex.userapp.core.storage.FileCacheBackend;
import com.garderex.userapp.core.storage.KeyValueStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AndroidSharedModule_SharedModuleFactory implements Factory<SharedModule> {
  /**
   * The four providers are held untouched until get(); none is called during construction.
   */
  private final Provider<DatabaseDriverFactory> driverFactoryProvider;

  private final Provider<SecureTokenStorage> secureTokenStorageProvider;

  private final Provider<KeyValueStorage> keyValueStorageProvider;

  private final Provider<FileCacheBackend> fileCacheBackendProvider;

  private AndroidSharedModule_SharedModuleFactory(
      Provider<DatabaseDriverFactory> driverFactoryProvider,
      Provider<SecureTokenStorage> secureTokenStorageProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<FileCacheBackend> fileCacheBackendProvider) {
    this.driverFactoryProvider = driverFactoryProvider;
    this.secureTokenStorageProvider = secureTokenStorageProvider;
    this.keyValueStorageProvider = keyValueStorageProvider;
    this.fileCacheBackendProvider = fileCacheBackendProvider;
  }

  @Override
  public SharedModule get() {
    return sharedModule(driverFactoryProvider.get(), secureTokenStorageProvider.get(), keyValueStorageProvider.get(), fileCacheBackendProvider.get());
  }

  /**
   * Parameters follow the constructor's order. Because the four types differ, a swapped argument
   * fails to compile.
   */
  public static AndroidSharedModule_SharedModuleFactory create(
      Provider<DatabaseDriverFactory> driverFactoryProvider,
      Provider<SecureTokenStorage> secureTokenStorageProvider,
      Provider<KeyValueStorage> keyValueStorageProvider,
      Provider<FileCacheBackend> fileCacheBackendProvider) {
    return new AndroidSharedModule_SharedModuleFactory(driverFactoryProvider, secureTokenStorageProvider, keyValueStorageProvider, fileCacheBackendProvider);
  }

  /**
   * The four values go to the module in the same order. A null result surfaces as a
   * NullPointerException.
   */
  public static SharedModule sharedModule(DatabaseDriverFactory driverFactory,
      SecureTokenStorage secureTokenStorage, KeyValueStorage keyValueStorage,
      FileCacheBackend fileCacheBackend) {
    return Preconditions.checkNotNullFromProvides(AndroidSharedModule.INSTANCE.sharedModule(driverFactory, secureTokenStorage, keyValueStorage, fileCacheBackend));
  }
}
