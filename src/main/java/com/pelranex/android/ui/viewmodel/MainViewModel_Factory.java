/*
 * Supplies MainViewModel instances by pulling a Context, a StrategyRepository and a
 * PreferencesManager from providers and passing them to the constructor through newInstance. No
 * view model is kept here, so every get() resolves all three providers again and builds a new
 * MainViewModel.
 */
package com.pelranex.android.ui.viewmodel;

import android.content.Context;

import com.pelranex.android.model.StrategyRepository;
import com.pelranex.android.utils.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<StrategyRepository> strategyRepositoryProvider;

  private final Provider<PreferencesManager> prefsProvider;

  public MainViewModel_Factory(Provider<Context> contextProvider,
      Provider<StrategyRepository> strategyRepositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.contextProvider = contextProvider;
    this.strategyRepositoryProvider = strategyRepositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public MainViewModel get() {
    // Argument order must match the MainViewModel constructor: context, repository, then prefs.
    return newInstance(contextProvider.get(), strategyRepositoryProvider.get(), prefsProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Context> contextProvider,
      Provider<StrategyRepository> strategyRepositoryProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new MainViewModel_Factory(contextProvider, strategyRepositoryProvider, prefsProvider);
  }

  /**
   * Static path for code that already has the three values and does not need the providers.
   */
  public static MainViewModel newInstance(Context context, StrategyRepository strategyRepository,
      PreferencesManager prefs) {
    return new MainViewModel(context, strategyRepository, prefs);
  }
}
