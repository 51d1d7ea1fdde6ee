/*
 * Tracks a selected day and turns that day's meals, their nutrition results and the coach targets
 * into one screen state. Changing the date switches both the meal stream and the nutrition stream
 * to the new day through flatMapLatest. combine then rebuilds the state from the latest date,
 * meals, nutrition and targets, and buildState groups the meals into per-type slots and sums their
 * ranges. Targets are fetched once at construction and again through refreshTargetsIfStale, which
 * skips fetches made within TARGET_TTL_MS of the last one. Going forward never moves past the
 * current local day.
 */
package com.solbevio.meallog.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.CoachTargets
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.policy.MealTypeResolver
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.domain.repository.NutritionRepository
import com.solbevio.meallog.domain.usecase.ObserveDay
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodayViewModel(
    private val observeDay: ObserveDay,
    private val resolver: MealTypeResolver,
    private val clock: Clock,
    private val nutritionRepository: NutritionRepository,
    private val coachRepository: CoachRepository,
    initialDate: LocalDate = LocalDate.now(),
) : ViewModel() {

    /**
     * The zone is read once at construction, so a later change to the system zone is not picked up
     * by the date checks or time formatting.
     */
    private val zone: ZoneId = ZoneId.systemDefault()
    private val _date = MutableStateFlow(initialDate)
    val date: StateFlow<LocalDate> = _date

    // 教练目标；缺必填资料时为空目标。
    private val _targets = MutableStateFlow(CoachTargets())

    /**
     * This is set when a fetch starts, not when it succeeds, so a failed fetch still blocks
     * another attempt for TARGET_TTL_MS.
     */
    private var lastTargetFetchAt = 0L

    /**
     * combine emits only after every source has emitted once, and the empty TodayUiState() is
     * shown until then. WhileSubscribed(5_000) keeps the upstream flows alive for five seconds
     * after the last subscriber leaves.
     */
    val state: StateFlow<TodayUiState> = combine(
        _date,
        _date.flatMapLatest { observeDay(it) },
        _date.flatMapLatest { nutritionRepository.observeByDate(it) },
        _targets,
    ) { date, meals, nutrition, targets ->
        buildState(date, meals, nutrition, targets)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TodayUiState())

    init {
        refreshTargets()
    }

    /** 拉取教练目标。缺必填资料 -> 空目标。 */
    fun refreshTargets() {
        lastTargetFetchAt = clock.now().toEpochMilli()
        viewModelScope.launch {
            // On failure nothing is assigned, so the previous targets stay. If any missing item is
            // required, the targets fall back to an empty CoachTargets.
            coachRepository.me().onSuccess { me ->
                _targets.value = if (me.missing.any { it.required }) CoachTargets()
                    else me.targets
            }
        }
    }

    /**
     * 距上次拉取教练目标已超过 TARGET_TTL_MS 时才重新拉取。
     */
    fun refreshTargetsIfStale() {
        val now = clock.now().toEpochMilli()
        // For example, a last fetch at 10_000 ms and now at 14_000 ms gives a difference of 4_000,
        // which is below 5_000, so no fetch happens.
        if (now - lastTargetFetchAt < TARGET_TTL_MS) return
        refreshTargets()
    }

    fun goPrevious() { _date.value = _date.value.minusDays(1) }
    fun goNext() {
        val n = _date.value.plusDays(1)
        // From today, plusDays gives tomorrow, which is after today, so the date stays unchanged.
        if (!n.isAfter(LocalDate.now(zone))) _date.value = n
    }
    fun goToday() { _date.value = LocalDate.now(zone) }

    private fun buildState(
        date: LocalDate,
        meals: List<Meal>,
        nutrition: Map<String, MealNutrition>,
        targets: CoachTargets,
    ): TodayUiState {
        val fmt = DateTimeFormatter.ofPattern("HH:mm")
        val now = clock.now()
        val isToday = date == LocalDate.now(zone)
        val slots = resolver.visibleTypes().map { type ->
            val list = meals.filter { it.type == type }.sortedBy { it.eatenAt }
            val defTime = fmt.format(resolver.defaultTimeFor(type))
            // A slot counts as future only when it has no meals, the day shown is today, and the
            // type's default time is still ahead. For example, at 10:00 an empty type that
            // defaults to 12:00 is future.
            val isFuture = list.isEmpty() && isToday &&
                date.atTime(resolver.defaultTimeFor(type)).atZone(zone).toInstant().isAfter(now)
            // Meals without a nutrition entry drop out here, so nutOf can be shorter than list.
            val nutOf = list.mapNotNull { nutrition[it.id] }
            // Once at least one entry has a result, the sum runs over every entry in nutOf,
            // including entries without a result.
            val slotRange = if (nutOf.any { it.hasResult }) {
                NutrientRange(nutOf.sumOf { it.total.kcal.low }, nutOf.sumOf { it.total.kcal.high })
            } else null
            // Ranks bad above warn above ok, and unknown tones count as ok. On ties maxByOrNull
            // keeps the earliest meal, because list is sorted by eatenAt.
            val worst = nutOf.maxByOrNull { toneRank(it.verdictTone) }
            val hasAtt = list.any { it.attachments.isNotEmpty() }
            // “还没算”：有图、还没有营养结果，且有一餐是 NONE 或 5 分钟内的 PENDING。
            val justUploaded = hasAtt && nutOf.isEmpty() && list.any { m ->
                (m.aiStatus == AiStatus.PENDING &&
                    Duration.between(m.updatedAt, now).abs().toMinutes() < PENDING_TTL_MINUTES) ||
                    m.aiStatus == AiStatus.NONE
            }
            // An empty slot shows the type's default time as both its first and last time.
            val firstTime = list.firstOrNull()?.let { fmt.format(it.eatenAt.atZone(zone)) } ?: defTime
            val lastTime = list.lastOrNull()?.let { fmt.format(it.eatenAt.atZone(zone)) } ?: defTime
            MealSlotUi(
                type = type,
                meals = list,
                firstTime = firstTime,
                lastTime = lastTime,
                count = list.size,
                photoCount = list.sumOf { it.attachments.size },
                isFuture = isFuture,
                kcal = slotRange,
                verdictLabel = worst?.verdictLabel,
                verdictTone = worst?.verdictTone,
                pendingAnalysis = justUploaded,
                notice = when {
                    justUploaded -> null                       // 算着呢，只显示“还没算”
                    !hasAtt -> null
                    nutOf.any { it.hasResult } -> null
                    // Entries exist here, but none of them has a result.
                    nutOf.isNotEmpty() -> "没认出来 · 点进去看看"
                    // Reached only when the slot has photos and no nutrition entries. The else
                    // branch then covers PENDING meals older than the window and any other status.
                    list.any { it.aiStatus == AiStatus.NONE } -> "还没算 · 点进去算一下"
                    else -> "没算成 · 点进去重试"
                },
                hasPhoto = hasAtt,
            )
        }

        // The day totals count only meals that have a nutrition entry. analyzedCount counts those
        // entries whether or not hasResult is set.
        val allNut = meals.mapNotNull { nutrition[it.id] }
        // The slot photoCount counts attachments, while the day photoCount counts meals that have
        // at least one attachment.
        return TodayUiState(
            dateIso = date.toString(),
            dateLabel = formatDate(date),
            slots = slots,
            mealCount = meals.size,
            typeCount = meals.map { it.type }.distinct().size,
            isToday = isToday,
            targets = targets,
            intakeKcal = sumRanges(allNut) { it.total.kcal },
            intakeProtein = sumRanges(allNut) { it.total.protein },
            intakeFat = sumRanges(allNut) { it.total.fat },
            intakeCarb = sumRanges(allNut) { it.total.carb },
            analyzedCount = allNut.size,
            photoCount = meals.count { it.attachments.isNotEmpty() },
        )
    }

    private fun sumRanges(
        nut: List<MealNutrition>,
        sel: (MealNutrition) -> NutrientRange,
    ): NutrientRange? {
        // An empty list gives null rather than a 0..0 range.
        if (nut.isEmpty()) return null
        return NutrientRange(nut.sumOf { sel(it).low }, nut.sumOf { sel(it).high })
    }

    /** 色调等级：ok < warn < bad，未知按 ok 计 */
    private fun toneRank(tone: String): Int = when (tone) {
        "ok" -> 0; "warn" -> 1; "bad" -> 2; else -> 0
    }

    /** 例如 “3月5日 周三” */
    private fun formatDate(date: LocalDate): String {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so else handles only 7.
        val weekday = when (date.dayOfWeek.value) {
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            else -> "周日"
        }
        return "${date.monthValue}月${date.dayOfMonth}日 $weekday"
    }

    companion object {
        // “刚上传正在算”的保护窗口，过期后不再视为在算。
        private const val PENDING_TTL_MINUTES = 5L

        // 教练目标拉取后在此时长内不重复拉取。
        private const val TARGET_TTL_MS = 5_000L

        /**
         * Builds the view model for a given date. Factory instead uses the current date at the
         * moment the view model is created.
         */
        fun factoryFor(container: AppContainer, date: LocalDate): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { container.todayViewModel(date) }
            }

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This cast requires the application to be a MealLogApp, and it fails with
                // ClassCastException otherwise.
                val c = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MealLogApp).container
                c.todayViewModel(LocalDate.now())
            }
        }
    }
}

/**
 * Passes the container's dependencies in constructor order, with the date last.
 */
private fun AppContainer.todayViewModel(date: LocalDate) =
    TodayViewModel(observeDay, mealTypeResolver, clock, nutritionRepository, coachRepository, date)
