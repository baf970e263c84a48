/*
 * Dependency-free Dagger factory for RootShell: create() returns one lazily created shared
 * factory, while each get() constructs a new RootShell.
 */
package com.pelranex.android.root;

import dagger.internal.Factory;

public final class RootShell_Factory implements Factory<RootShell> {
  @Override
  public RootShell get() {
    return newInstance();
  }

  public static RootShell_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RootShell newInstance() {
    return new RootShell();
  }

  private static final class InstanceHolder {
    private static final RootShell_Factory INSTANCE = new RootShell_Factory();
  }
}
