package com.example.govori.ui.viewmodels

import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity

import kotlinx.coroutines.flow.Flow

/** Emits the sets returned by [SetDao.getAll] for [category]. */
internal fun SetDao.setsFor(category: Int): Flow<List<SetEntity>> =
    getAll(category)
