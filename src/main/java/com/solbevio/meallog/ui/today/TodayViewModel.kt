package com.solbevio.meallog.ui.today

import com.solbevio.meallog.di.AppContainer
import java.time.LocalDate

/**
 * Each call builds a new view model fixed to one date.
 */
private fun AppContainer.todayViewModel(date: LocalDate) =
    TodayViewModel(observeDay, mealTypeResolver, clock, nutritionRepository, coachRepository, date)
