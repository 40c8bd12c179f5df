package com.example.govori.presentation.applets.jettons

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.govori.R
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.utils.PrefsManager
import com.example.govori.navigation.Route
import com.example.govori.utils.scopedToActiveGroup

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each setting is mirrored in a state flow for the UI and written straight to prefs, so values
 * survive restarts.
 */
@HiltViewModel
class JettonsViewModel @Inject constructor(
    application: Application,
    private val prefs: PrefsManager,
    private val setDao: SetDao,
) : AndroidViewModel(application) {

    private val _jettons  = MutableStateFlow<List<Jetton>>(emptyList())
    val jettons: StateFlow<List<Jetton>> = _jettons.asStateFlow()

    private val _color    = MutableStateFlow(prefs.jettonsColor)
    val color: StateFlow<String> = _color.asStateFlow()

    private val _widthDp  = MutableStateFlow(prefs.jettonsWidthDp)
    val widthDp: StateFlow<Float> = _widthDp.asStateFlow()

    private val _marginDp = MutableStateFlow(prefs.jettonsMarginDp)
    val marginDp: StateFlow<Float> = _marginDp.asStateFlow()

    private val _count   = MutableStateFlow(prefs.jettonsCount)
    val count: StateFlow<Int> = _count.asStateFlow()

    private val _timeoutSec = MutableStateFlow(prefs.jettonsTimeoutSec)
    val timeoutSec: StateFlow<Float> = _timeoutSec.asStateFlow()

    private val _prizeSetId = MutableStateFlow(prefs.jettonsPrizeSetId)
    val prizeSetId: StateFlow<Int?> = _prizeSetId.asStateFlow()

    private val _allSets = MutableStateFlow<List<SetEntity>>(emptyList())
    val allSets: StateFlow<List<SetEntity>> = _allSets.asStateFlow()

    private val _tapDisabled = MutableStateFlow(false)
    val tapDisabled: StateFlow<Boolean> = _tapDisabled.asStateFlow()

    init {
        createJettons()
        // Keeps the prize-set choices in step with the active group's sets for as long as the view
        // model lives.
        viewModelScope.launch { prefs.scopedToActiveGroup(setDao::getAll).collect { _allSets.value = it } }
    }

    fun setColor(hex: String) { _color.value = hex; prefs.jettonsColor = hex }
    fun setWidthDp(v: Float) { _widthDp.value = v; prefs.jettonsWidthDp = v }
    fun setMarginDp(v: Float) { _marginDp.value = v; prefs.jettonsMarginDp = v }
    fun setCount(v: Int) { _count.value = v; prefs.jettonsCount = v }
    fun setTimeoutSec(v: Float) { _timeoutSec.value = v; prefs.jettonsTimeoutSec = v }
    fun setPrizeSetId(id: Int?) { _prizeSetId.value = id; prefs.jettonsPrizeSetId = id }

    /**
     * Does nothing when no prize set is chosen; otherwise makes it the active set.
     */
    fun activatePrizeSet() { val id = _prizeSetId.value ?: return; prefs.activeSetId = id }

    fun createJettons() {
        // Rebuilds every token as not done, so changing the count takes effect only after this
        // runs.
        _jettons.value = List(_count.value) { Jetton(false) }
    }

    /** Returns Pair(allDone, prizeSetId) */
    fun toggle(index: Int): Pair<Boolean, Int?> {
        // While the cooldown runs, taps are ignored and report not done with no prize.
        if (_tapDisabled.value) return false to null
        val list = _jettons.value

        if (index !in list.indices) return false to null
        val newList = list.toMutableList()
        newList[index] = newList[index].copy(done = !newList[index].done)
        _jettons.value = newList

        // A zero count never counts as done. With count 3, the third done token makes this true.
        val allDone = newList.count { it.done } == _count.value && _count.value > 0
        // Seconds to milliseconds, so 1.5 gives 1500. Zero or negative skips the cooldown.
        val timeoutMs = ((_timeoutSec.value * 1000).toLong()).coerceAtLeast(0L)
        if (timeoutMs > 0) {
            _tapDisabled.value = true
            viewModelScope.launch { delay(timeoutMs); _tapDisabled.value = false }
        }
        return allDone to _prizeSetId.value
    }

    /**
     * Marks the tapped token. When that completes the board, the victory sound plays, the prize
     * set becomes active and, after [timeoutSec], its route is returned; otherwise null.
     */
    suspend fun onJettonTapped(jetton: Jetton, timeoutSec: Float): String? {
        // Matched by identity: every undone token is equal to every other one.
        val (allDone, prizeSetId) = toggle(_jettons.value.indexOfFirst { it === jetton })
        if (!allDone) return null
        playSound(getApplication(), R.raw.victory)
        if (prizeSetId == null) return null
        activatePrizeSet()
        delay((timeoutSec * 1000).toLong().coerceAtLeast(0L))
        return Route.SetUse.withId(prizeSetId)
    }
}
