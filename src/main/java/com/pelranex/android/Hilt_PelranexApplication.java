package com.pelranex.android;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Written by hand in place of what Hilt's Gradle plugin generates: builds the singleton component
 * once, holds it for Hilt's component managers, and injects the application in onCreate.
 */
public abstract class Hilt_PelranexApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerPelranexApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PelranexApplication.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public void onCreate() {
    if (!injected) {
      injected = true;
      ((PelranexApplication_GeneratedInjector) generatedComponent())
          .injectPelranexApplication(UnsafeCasts.<PelranexApplication>unsafeCast(this));
    }
    super.onCreate();
  }
}
