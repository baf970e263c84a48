/*
 * Dagger factory for StrategyRepository, which takes no dependencies; every get() builds a fresh
 * instance.
 */
package com.pelranex.android.model;

import dagger.internal.Factory;

public final class StrategyRepository_Factory implements Factory<StrategyRepository> {
  @Override
  public StrategyRepository get() {
    return newInstance();
  }

  public static StrategyRepository_Factory create() {
    // All callers share one stateless factory, which the holder class creates lazily on first use.
    return InstanceHolder.INSTANCE;
  }

  public static StrategyRepository newInstance() {
    return new StrategyRepository();
  }

  private static final class InstanceHolder {
    private static final StrategyRepository_Factory INSTANCE = new StrategyRepository_Factory();
  }
}
