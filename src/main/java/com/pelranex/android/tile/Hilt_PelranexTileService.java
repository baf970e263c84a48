package com.pelranex.android.tile;

import android.service.quicksettings.TileService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in place of what Hilt's Gradle plugin generates: the service component, and the
 * injection of PelranexTileService's fields in onCreate, before its own onCreate runs.
 */
public abstract class Hilt_PelranexTileService extends TileService implements GeneratedComponentManagerHolder {
  private final ServiceComponentManager componentManager = new ServiceComponentManager(this);

  private boolean injected = false;

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((PelranexTileService_GeneratedInjector) generatedComponent())
          .injectPelranexTileService(UnsafeCasts.<PelranexTileService>unsafeCast(this));
    }
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }
}
