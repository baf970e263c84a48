/*
 * Dagger factory building an IptablesManager from a RootShell provider; each get() constructs a
 * new manager.
 */
package com.pelranex.android.root;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IptablesManager_Factory implements Factory<IptablesManager> {
  private final Provider<RootShell> rootShellProvider;

  public IptablesManager_Factory(Provider<RootShell> rootShellProvider) {
    this.rootShellProvider = rootShellProvider;
  }

  @Override
  public IptablesManager get() {
    // Whether RootShell instances are shared depends on the provider passed to create(), not on
    // this factory.
    return newInstance(rootShellProvider.get());
  }

  public static IptablesManager_Factory create(Provider<RootShell> rootShellProvider) {
    return new IptablesManager_Factory(rootShellProvider);
  }

  public static IptablesManager newInstance(RootShell rootShell) {
    return new IptablesManager(rootShell);
  }
}
