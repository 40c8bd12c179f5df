/*
 * Builds JettonsViewModel instances for Dagger from the Application, a PrefsManager and a SetDao.
 * Providers are kept as fields and resolved on each get(), which forwards the three values through
 * newInstance to the view model constructor.
 */
package com.example.govori.presentation.applets.jettons;

import android.app.Application;

import com.example.govori.data.SetDao;
import com.example.govori.utils.PrefsManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JettonsViewModel_Factory implements Factory<JettonsViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<PrefsManager> prefsProvider;

  private final Provider<SetDao> setDaoProvider;

  public JettonsViewModel_Factory(Provider<Application> applicationProvider,
      Provider<PrefsManager> prefsProvider, Provider<SetDao> setDaoProvider) {
    this.applicationProvider = applicationProvider;
    this.prefsProvider = prefsProvider;
    this.setDaoProvider = setDaoProvider;
  }

  @Override
  public JettonsViewModel get() {
    // Every call yields a new view model, and this factory holds no instance between calls.
    return newInstance(applicationProvider.get(), prefsProvider.get(), setDaoProvider.get());
  }

  public static JettonsViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<PrefsManager> prefsProvider, Provider<SetDao> setDaoProvider) {
    return new JettonsViewModel_Factory(applicationProvider, prefsProvider, setDaoProvider);
  }

  /**
   * Works without providers, so the view model can be built directly from ready objects.
   */
  public static JettonsViewModel newInstance(Application application, PrefsManager prefs,
      SetDao setDao) {
    return new JettonsViewModel(application, prefs, setDao);
  }
}
