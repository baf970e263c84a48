package com.pelranex.android.service;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the processManager field of a PelranexService after construction, since services are not
 * built through injected constructors.
 */
public final class PelranexService_MembersInjector implements MembersInjector<PelranexService> {
  private final Provider<ProcessManager> processManagerProvider;

  public PelranexService_MembersInjector(Provider<ProcessManager> processManagerProvider) {
    this.processManagerProvider = processManagerProvider;
  }

  public static MembersInjector<PelranexService> create(
      Provider<ProcessManager> processManagerProvider) {
    return new PelranexService_MembersInjector(processManagerProvider);
  }

  @Override
  public void injectMembers(PelranexService instance) {
    // The dependency is resolved at injection time, not when this injector is built.
    injectProcessManager(instance, processManagerProvider.get());
  }

  /**
   * Writes the field directly, so it must not be private in PelranexService.
   */
  public static void injectProcessManager(PelranexService instance, ProcessManager processManager) {
    instance.processManager = processManager;
  }
}
