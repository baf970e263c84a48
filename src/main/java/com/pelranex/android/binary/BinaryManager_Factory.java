/*
 * Dagger factory for BinaryManager: create() wraps a Context provider, and each get() builds a new
 * BinaryManager.
 */
package com.pelranex.android.binary;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BinaryManager_Factory implements Factory<BinaryManager> {
  private final Provider<Context> contextProvider;

  public BinaryManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BinaryManager get() {
    // The Context is resolved from the provider on every get(), not when the factory is built.
    return newInstance(contextProvider.get());
  }

  public static BinaryManager_Factory create(Provider<Context> contextProvider) {
    return new BinaryManager_Factory(contextProvider);
  }

  public static BinaryManager newInstance(Context context) {
    return new BinaryManager(context);
  }
}
