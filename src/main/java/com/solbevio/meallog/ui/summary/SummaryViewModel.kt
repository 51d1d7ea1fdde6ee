/*
 * Holds the summary screen's state: the selected month, a review window in days, the latest coach
 * review, a loading flag and an error text. Changing the month switches the two repository queries
 * through flatMapLatest, so the previous month's query is cancelled. Those results stay shared for
 * 5 seconds after the last collector leaves. Changing the window fetches a new review, and the
 * loading flag keeps fetches from overlapping.
 */
package com.solbevio.meallog.ui.summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CoachReview
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SummaryViewModel(private val app: AppContainer) : ViewModel() {

    private val _month = MutableStateFlow(YearMonth.now())
    val month: StateFlow<YearMonth> = _month

    /** 0 = 本月 1 号至今；其他值 = 最近 N 天。 */
    private val _window = MutableStateFlow(7)
    val window: StateFlow<Int> = _window

    private val _review = MutableStateFlow<CoachReview?>(null)
    val review: StateFlow<CoachReview?> = _review

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** 当月有饮食记录的日期集合。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val datesWithMeals: StateFlow<Set<LocalDate>> = _month
        .flatMapLatest { m -> app.mealRepository.observeDatesWithMeals(m.toString()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** 当月记录的餐数。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val mealCount: StateFlow<Int> = _month
        .flatMapLatest { m -> app.mealRepository.observeMealCountInMonth(m.toString()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // The container comes from the Application, which must be a MealLogApp or the cast
            // throws.
            initializer { SummaryViewModel((this[APPLICATION_KEY] as MealLogApp).container) }
        }
    }

    fun setWindow(days: Int) {
        // Setting the window it already holds returns early, so there is no repeated fetch.
        if (_window.value == days) return
        _window.value = days
        loadReview()
    }

    fun shiftMonth(delta: Long) {
        // plusMonths rolls over years, so January shifted by -1 becomes December of the previous
        // year; the review is not reloaded.
        _month.value = _month.value.plusMonths(delta)
    }

    /** 拉取一次复盘。联网失败时给温和的提示，不报堆栈。 */
    fun loadReview() {
        // A call made while a load is running is dropped; a window changed mid-load is fetched
        // once that load ends.
        if (_loading.value) return
        viewModelScope.launch {
            val asked = _window.value
            _loading.value = true
            try {
                _error.value = null
                val days = if (_window.value == 0) {
                    // Window 0 means from the 1st of the month, clamped to 7..90 days: on the 3rd
                    // it asks for 7, on the 20th for 20.
                    LocalDate.now().dayOfMonth.coerceAtLeast(7).coerceAtMost(90)
                } else {
                    _window.value
                }
                app.coachRepository.review(days).onSuccess {
                    _review.value = it
                }.onFailure {
                    val raw = it.message
                    // A blank message gets a retry hint, a connection-like one gets a network
                    // hint, and any other is shown as is.
                    _error.value = when {
                        raw.isNullOrBlank() -> "复盘失败，再试一次"
                        raw.contains("没起来") || raw.contains("Connection") ->
                            "连不上教练服务，检查一下网络再试"
                        else -> raw
                    }
                }
            } finally {
                // Cleared in finally, so a failed or cancelled fetch does not block later loads.
                _loading.value = false
            }
            // This runs after loading is cleared, so the follow-up call is not dropped by the
            // guard.
            if (_window.value != asked) loadReview()
        }
    }

    init {
        // The first review uses the default 7-day window; the state fields above are already set
        // when this runs.
        loadReview()
    }
}
