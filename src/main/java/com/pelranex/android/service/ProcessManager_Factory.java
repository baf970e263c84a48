/*
 * Builds ProcessManager instances for the dependency graph. get() pulls a BinaryManager, an
 * IptablesManager and a RootShell from its providers and passes them to newInstance, which calls
 * the constructor. The factory stores no instance of its own, so whether get() returns a shared
 * ProcessManager depends on how the graph scopes this factory.
 */
package com.pelranex.android.service;

import com.pelranex.android.binary.BinaryManager;
import com.pelranex.android.root.IptablesManager;
import com.pelranex.android.root.RootShell;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProcessManager_Factory implements Factory<ProcessManager> {
  private final Provider<BinaryManager> binaryManagerProvider;

  private final Provider<IptablesManager> iptablesManagerProvider;

  private final Provider<RootShell> rootShellProvider;

  public ProcessManager_Factory(Provider<BinaryManager> binaryManagerProvider,
      Provider<IptablesManager> iptablesManagerProvider, Provider<RootShell> rootShellProvider) {
    this.binaryManagerProvider = binaryManagerProvider;
    this.iptablesManagerProvider = iptablesManagerProvider;
    this.rootShellProvider = rootShellProvider;
  }

  @Override
  public ProcessManager get() {
    // Each call reads every provider again, in constructor-argument order, so sharing of the three
    // dependencies is decided by their own providers.
    return newInstance(binaryManagerProvider.get(), iptablesManagerProvider.get(), rootShellProvider.get());
  }

  public static ProcessManager_Factory create(Provider<BinaryManager> binaryManagerProvider,
      Provider<IptablesManager> iptablesManagerProvider, Provider<RootShell> rootShellProvider) {
    return new ProcessManager_Factory(binaryManagerProvider, iptablesManagerProvider, rootShellProvider);
  }

  /**
   * Lets callers who already hold the three dependencies construct directly, in the same order
   * that get() uses.
   */
  public static ProcessManager newInstance(BinaryManager binaryManager,
      IptablesManager iptablesManager, RootShell rootShell) {
    return new ProcessManager(binaryManager, iptablesManager, rootShell);
  }
}
