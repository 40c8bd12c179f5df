/*
 * Checks under Robolectric that the application builds its Hilt singleton component and that a
 * ViewModelProvider on a launched MainActivity returns a working instance of every listed view
 * model. The provider goes through the activity's default factory, so each lookup exercises Hilt's
 * injection for that class. Starting the activity opens the Room database, so the @After step
 * closes it, clears its cached instance and deletes the file before the next test.
 */
package com.example.govori.di

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.govori.GovoriApplication_HiltComponents
import com.example.govori.MainActivity
import com.example.govori.data.AppDatabase
import com.example.govori.presentation.applets.jettons.JettonsViewModel
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.ui.viewmodels.UnsplashViewModel
import com.example.govori.ui.viewmodels.YandexSearchViewModel
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel
import dagger.hilt.internal.GeneratedComponentManagerHolder
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The application builds its Dagger component, and Hilt's factory makes every view model the screens ask for. */
@RunWith(RobolectricTestRunner::class)
class HiltGraphTest {
    /**
     * The Robolectric application, used both to read the Hilt component and to reach the database
     * in the reset step.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun reset() {
        AppDatabase.getDatabase(app).close()
        // Closing alone would leave the closed object in the static INSTANCE field; reflection
        // sets that field to null so a later getDatabase call in another test does not get the
        // closed database back.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Deleting the file by the name "app_database" removes the stored rows, so no data carries
        // over into the next test.
        app.deleteDatabase("app_database")
    }

    @Test
    fun everyViewModelComesFromTheApplicationsComponent() {
        // The cast throws ClassCastException if the application is not a Hilt-generated holder;
        // the is-check then pins the component type to the SingletonC generated for
        // GovoriApplication.
        assertTrue((app as GeneratedComponentManagerHolder).generatedComponent() is GovoriApplication_HiltComponents.SingletonC)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val provider = ViewModelProvider(activity)
                // Every class is asked of the same provider, so these instances are the
                // activity-scoped ones; associateWith keys each result by its KClass for the
                // lookups below.
                val made = listOf(
                    MainViewModel::class, CardsViewModel::class, NavigationViewModel::class, CardFormViewModel::class,
                    SelectedCardsViewModel::class, SettingsViewModel::class, UpdateViewModel::class,
                    CategoryViewModel::class, SetViewModel::class, SetsViewModel::class, CategoriesViewModel::class,
                    JettonsViewModel::class, UnsplashViewModel::class, YandexSearchViewModel::class,
                ).associateWith { provider[it.java] as ViewModel }
                // A factory that handed back the wrong type fails here with a plain assertion
                // rather than as a ClassCastException in the casts that follow.
                made.forEach { (cls, vm) -> assertTrue(cls.isInstance(vm)) }
                // MainActivity's own viewModels() is the same instance, and the singletons are shared.
                val main = made[MainViewModel::class] as MainViewModel
                assertSame(activity.activityMainViewModel, main)
                // assertSame compares identity, so two separately built PrefsManager objects would
                // fail even if they held the same data.
                assertSame(main.prefs, (made[SettingsViewModel::class] as SettingsViewModel).prefsManager)
            }
        }
    }
}
