package com.pelranex.android.tile;

import com.pelranex.android.utils.PreferencesManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the prefs field of a PelranexTileService after the system creates the service.
 */
public final class PelranexTileService_MembersInjector implements MembersInjector<PelranexTileService> {
  private final Provider<PreferencesManager> prefsProvider;

  public PelranexTileService_MembersInjector(Provider<PreferencesManager> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<PelranexTileService> create(
      Provider<PreferencesManager> prefsProvider) {
    return new PelranexTileService_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(PelranexTileService instance) {
    // prefs is null until this runs, so the service must not read it earlier.
    injectPrefs(instance, prefsProvider.get());
  }

  /**
   * Direct field write; prefs must stay non-private in PelranexTileService.
   */
  public static void injectPrefs(PelranexTileService instance, PreferencesManager prefs) {
    instance.prefs = prefs;
  }
}
