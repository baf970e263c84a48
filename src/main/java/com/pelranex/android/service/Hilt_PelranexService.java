package com.pelranex.android.service;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in place of what Hilt's Gradle plugin generates: the service component, and the
 * injection of PelranexService's fields in onCreate, before its own onCreate runs.
 */
public abstract class Hilt_PelranexService extends Service implements GeneratedComponentManagerHolder {
  private final ServiceComponentManager componentManager = new ServiceComponentManager(this);

  private boolean injected = false;

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((PelranexService_GeneratedInjector) generatedComponent())
          .injectPelranexService(UnsafeCasts.<PelranexService>unsafeCast(this));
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
