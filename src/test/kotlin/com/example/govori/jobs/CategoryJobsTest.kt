/*
 * Takes one category through creation, editing and soft deletion on the admin screen, checking
 * each step in the category table through the DAO. The lookup by name is scoped to the active
 * group from PrefsManager, while the lookup by id is not. The test therefore switches to the id
 * once the row exists and its name is about to change.
 */
package com.example.govori.jobs

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.CategoryEntity
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13: categories made, edited and deleted from the admin screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CategoryJobsTest : ContentJobSteps() {
    /**
     * The app's database singleton, so rows saved by the UI are visible here.
     */
    private val categories = AppDatabase.getDatabase(TestApp.app).categoryDao()

    /**
     * Returns null until the save lands, which is what until polls on. The active group is read
     * afresh on each call.
     */
    private fun category(name: String): CategoryEntity? =
        runBlocking { categories.getAllList(PrefsManager(TestApp.app).activeGroupId) }.firstOrNull { it.name == name }
    /**
     * Nullable without !!, so the delete check can read deletedAt through ?. while polling.
     */
    private fun category(id: Int): CategoryEntity? = runBlocking { categories.getById(id) }

    @Test
    fun createEditAndDeleteACategory() {
        ActivityScenario.launch(MainActivity::class.java).use {
            board()
            tap("communicatorMenuButton")
            tap("addCardButton")
            tap("addCategoryMenuItem")
            compose.onNodeWithTag("categoryNameField").performTextInput("Напитки")
            tap("categoryParentSelector")
            // Option _1 is the category with id 1, which is asserted below as parentId.
            tap("categoryParentSelector_1")
            tap("saveCategoryButton")
            until { category("Напитки") != null }
            val made = category("Напитки")!!
            assertEquals(1, made.parentId)

            // Admin shows the parent, "Еда", with the new category in it: long-press it to edit.
            shown("communicatorCategory_${made.id}")
            compose.onNodeWithTag("communicatorCategory_${made.id}").performTouchInput { longClick() }
            tap("adminEditCategoryItem")
            // Waits until the field holds the stored name, so the replacement edits a form that
            // has finished loading.
            shown(hasTestTag("categoryNameField") and hasText("Напитки"))
            compose.onNodeWithTag("categoryNameField").performTextReplacement("Соки")
            tap("appearancePreset_bg-info")
            tap("saveCategoryButton")
            // Polled by id because the name is changing.
            until { category(made.id)!!.name == "Соки" }
            // The preset's background class is saved by the same save as the rename.
            assertEquals("bg-info", category(made.id)!!.bgClass)

            shown("communicatorCategory_${made.id}")
            compose.onNodeWithTag("communicatorCategory_${made.id}").performTouchInput { longClick() }
            tap("adminEditCategoryItem")
            tap("deleteCategoryFromFormButton")
            tap("confirmDeleteCategoryFromFormButton")
            // Deletion stamps deletedAt and keeps the row, so getById still returns it.
            until { category(made.id)?.deletedAt != null }
            // Back in "Еда" on the admin screen, without the deleted category.
            shown("communicatorCard_1")
            // The all-nodes finder returns an empty list instead of failing, so it can be polled
            // until the tile is gone.
            until { compose.onAllNodesWithTag("communicatorCategory_${made.id}").fetchSemanticsNodes().isEmpty() }
        }
    }
}
