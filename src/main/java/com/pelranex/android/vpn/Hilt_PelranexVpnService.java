package com.pelranex.android.vpn;

import android.net.VpnService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in place of what Hilt's Gradle plugin generates: the service component, and the
 * injection of PelranexVpnService's fields in onCreate, before its own onCreate runs.
 */
public abstract class Hilt_PelranexVpnService extends VpnService implements GeneratedComponentManagerHolder {
  private final ServiceComponentManager componentManager = new ServiceComponentManager(this);

  private boolean injected = false;

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((PelranexVpnService_GeneratedInjector) generatedComponent())
          .injectPelranexVpnService(UnsafeCasts.<PelranexVpnService>unsafeCast(this));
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
