package com.example.govori.ui.viewmodels

import com.example.govori.data.SetDao
import com.example.govori.data.SetWithCategories

import kotlinx.coroutines.flow.Flow

/** Emits the sets-with-categories returned by [SetDao.getAllSetsWithCategories] for [category]. */
internal fun SetDao.setsWithCategoriesFor(category: Int): Flow<List<SetWithCategories>> =
    getAllSetsWithCategories(category)
