/*
 * Keeps one meal slot of one day in step: its records, their per-meal nutrition, a saved
 * whole-meal analysis and the coach's targets. Four coroutines started in init fill these flows,
 * and analyze sends every record of the slot to the coach repository in one request. Each update
 * of the records, the per-meal map or the group result calls refreshStale, so the stale flag
 * reflects the latest of the three.
 */
package com.solbevio.meallog.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CoachTargets
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Nutrients

import java.time.LocalDate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 一个餐组（当天的某一餐）：它名下的多条记录 → 一次「整餐」分析。
 */
class MealGroupViewModel(
    private val app: AppContainer,
    private val date: LocalDate,
    private val type: MealType,
) : ViewModel() {

    /** 餐组营养的虚拟 mealId（整餐分析写到这） */
    private val groupKey = "group:$date:${type.name}"

    private val _meals = MutableStateFlow<List<Meal>>(emptyList())
    val meals: StateFlow<List<Meal>> = _meals

    /** mealId → 营养（按餐分析结果） */
    private val _perMeal = MutableStateFlow<Map<String, MealNutrition>>(emptyMap())
    val perMeal: StateFlow<Map<String, MealNutrition>> = _perMeal

    /** 整餐分析结果（null = 还没做） */
    private val _groupNutrition = MutableStateFlow<MealNutrition?>(null)
    val groupNutrition: StateFlow<MealNutrition?> = _groupNutrition

    private val _targets = MutableStateFlow(CoachTargets())
    val targets: StateFlow<CoachTargets> = _targets

    private val _analyzing = MutableStateFlow(false)
    val analyzing: StateFlow<Boolean> = _analyzing

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _stale = MutableStateFlow(false)
    val stale: StateFlow<Boolean> = _stale

    init {
        viewModelScope.launch {
            // Only records of this meal type are kept, ordered by eatenAt.
            app.observeDay(date).collect { all ->
                _meals.value = all.filter { it.type == type }.sortedBy { it.eatenAt }
                refreshStale()
            }
        }
        viewModelScope.launch {
            app.nutritionRepository.observeByDate(date).collect { map ->
                _perMeal.value = map
                refreshStale()
            }
        }
        viewModelScope.launch {
            // Read once, not observed, so later changes reach this flow only through analyze.
            _groupNutrition.value = app.nutritionRepository.get(groupKey)
            refreshStale()
        }
        viewModelScope.launch {
            // On failure the default CoachTargets stay in place.
            app.coachRepository.me().onSuccess { _targets.value = it.targets }
        }
    }

    /** 本餐口的目标；未配则 null */
    fun targetNutrients(): Nutrients? =
        _targets.value.targetFor(type)?.let { macros ->
            Nutrients(
                kcal = NutrientRange(macros.kcal, macros.kcal),
                protein = NutrientRange(macros.protein, macros.protein),
                fat = NutrientRange(macros.fat, macros.fat),
                carb = NutrientRange(macros.carb, macros.carb),
            )
        }

    /** 整餐分析：把本餐所有记录发去 → 一份整餐营养（存下）。再调一次即覆盖 */
    fun analyze() {
        // Ignores calls while a run is in flight.
        if (_analyzing.value) return
        val group = _meals.value
        // An empty slot returns silently, with no error shown.
        if (group.isEmpty()) return
        // Proceeds if any record has an attachment. If two records both have none, the error is
        // set and no request is made.
        if (group.all { it.attachments.isEmpty() }) {
            _error.value = "这一餐一张照片都没有，教练没有可看的东西"
            return
        }
        viewModelScope.launch {
            _analyzing.value = true
            _error.value = null
            // The group list is the snapshot taken before launch, so records arriving mid-request
            // are not sent.
            app.coachRepository.analyzeMealGroup(date, type, group)
                .onSuccess {
                    // The result is saved before it is published, replacing any earlier group
                    // result under the same key.
                    app.nutritionRepository.save(it)
                    _groupNutrition.value = it
                    refreshStale()
                }
                .onFailure { _error.value = friendly(it) }
            // Reset after success or failure alike.
            _analyzing.value = false
        }
    }

    /** 整餐过期 = 记录数变了或某条记录的分析比整餐新 */
    private fun refreshStale() {
        val g = _groupNutrition.value
        // A null group result is never stale. If it covered 3 records and 4 exist now, it is
        // stale. With equal counts, it is stale if any record's own analysis is later than the
        // group's.
        _stale.value = g != null && (
            g.count != _meals.value.size ||
                _meals.value.any { (_perMeal.value[it.id]?.analyzedAt?.isAfter(g.analyzedAt)) == true })
    }

    private fun friendly(e: Throwable): String {
        // A null message becomes empty and takes the first branch.
        val m = e.message.orEmpty()
        return when {
            m.isBlank() -> "整餐分析失败，再试一次"
            // Only the timeout match ignores case. Unmatched messages are shown unchanged.
            m.contains("没起来") || m.contains("Connection") || m.contains("timeout", true) ->
                "连不上教练服务。它跑在云端（Render），免费实例冷启动要等 40 秒左右，稍等一会儿再点一次。"
            else -> m
        }
    }
}
