/*
 * Sets the strategyRepository and prefs fields on a PelranexVpnService after the system has built
 * it, because the service is not created through an injected constructor. injectMembers takes one
 * value from each provider and assigns it through the static helpers. Each helper can also be
 * called alone to set a single field.
 */
package com.pelranex.android.vpn;

import com.pelranex.android.model.StrategyRepository;
import com.pelranex.android.utils.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills strategyRepository and prefs on a PelranexVpnService after the system creates it.
 */
public final class PelranexVpnService_MembersInjector implements MembersInjector<PelranexVpnService> {
  private final Provider<StrategyRepository> strategyRepositoryProvider;

  private final Provider<PreferencesManager> prefsProvider;

  public PelranexVpnService_MembersInjector(
      Provider<StrategyRepository> strategyRepositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.strategyRepositoryProvider = strategyRepositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<PelranexVpnService> create(
      Provider<StrategyRepository> strategyRepositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new PelranexVpnService_MembersInjector(strategyRepositoryProvider, prefsProvider);
  }

  @Override
  public void injectMembers(PelranexVpnService instance) {
    // The repository is assigned before prefs. Each injectMembers call fetches values from both
    // providers again, and their scoping decides whether those values are shared.
    injectStrategyRepository(instance, strategyRepositoryProvider.get());
    injectPrefs(instance, prefsProvider.get());
  }

  /**
   * Direct field write; strategyRepository must not be private in PelranexVpnService.
   */
  public static void injectStrategyRepository(PelranexVpnService instance,
      StrategyRepository strategyRepository) {
    instance.strategyRepository = strategyRepository;
  }

  /**
   * Plain field assignment like injectStrategyRepository, so prefs must not be private either.
   */
  public static void injectPrefs(PelranexVpnService instance, PreferencesManager prefs) {
    instance.prefs = prefs;
  }
}
