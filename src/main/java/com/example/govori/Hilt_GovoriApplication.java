/*
 * Holds the application-wide Dagger component and injects the application into it. The component
 * manager asks its supplier for the component the first time generatedComponent() is called and
 * keeps it from then on, so every later call, including the cast in hiltInternalInject, sees the
 * same instance.
 */
package com.example.govori;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of GovoriApplication in place of the class Hilt's Gradle plugin would generate: it owns the
 * singleton component, built by Dagger from GovoriApplication_HiltComponents, and injects the
 * application before its onCreate runs.
 */
public abstract class Hilt_GovoriApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before injecting, so a second call to hiltInternalInject does nothing.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerGovoriApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_GovoriApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Runs before super.onCreate, so a subclass that calls super first already finds its fields
    // injected.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((GovoriApplication_GeneratedInjector) generatedComponent()).injectGovoriApplication(UnsafeCasts.<GovoriApplication>unsafeCast(this));
    }
  }
}
