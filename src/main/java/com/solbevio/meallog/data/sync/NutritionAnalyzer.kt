/*
 * Runs on-device AI analysis of a meal: it marks the meal PENDING, asks CoachRepository for a
 * nutrition result, saves that result, then writes the labels and DONE back onto the freshly
 * re-read meal, or FAILED if analysis fails. Every single-meal path (launch, launchIfNeeded,
 * backfill) goes through run, whose in-memory set of meal ids makes a concurrent second call for
 * the same meal fail at once. Group analysis skips that set and never touches meal status. Errors
 * other than cancellation come back as Result failures instead of being thrown.
 */
package com.solbevio.meallog.data.sync

import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.domain.repository.MealRepository
import com.solbevio.meallog.domain.repository.NutritionRepository
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 营养分析流水线（端侧）。
 *
 * - analyze：落库 PENDING → 食物识别 + 营养估算 → 判定结果落库。
 * - 识别/分析的错误都收进 Result，不外抛；失败的判定不落库。
 * - 去重只在内存（[inFlight] Set）。
 */
class NutritionAnalyzer(
    private val mealRepository: MealRepository,
    private val coachRepository: CoachRepository,
    private val nutritionRepository: NutritionRepository,
    private val scope: CoroutineScope,
) {
    /** 正在分析的 meal id，防止重复触发；进程崩溃后随之清空。 */
    private val inFlight: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * 跑一条流水线；同一顿饭已在分析中时直接返回失败。
     */
    suspend fun run(meal: Meal): Result<MealNutrition> {
        // 防重入：只在内存里记账。第一次进来的才跑，其余立刻报错返回、不产生任何副作用。
        if (!inFlight.add(meal.id)) {
            // This return sits before the try, so a rejected duplicate never reaches the finally
            // and cannot remove the id that the running call still holds.
            return Result.failure(IllegalStateException("这一顿正在识别，稍等一下"))
        }
        return try {
            doRun(meal)
        } finally {
            inFlight.remove(meal.id)
        }
    }

    private suspend fun doRun(meal: Meal): Result<MealNutrition> = try {
        // 1. 标记进行中（只改状态，aiLabels 保持不变）
        safeSave(meal.copy(aiStatus = AiStatus.PENDING))
        // 2. 食物识别 + 营养估算 + 餐判。失败 → 不落库判定，仅标记 FAILED
        val analysis = coachRepository.analyzeMeal(meal)
        // The meal is re-read here so edits made during analysis survive and only the status
        // becomes FAILED. The getOrThrow below then turns the same failure into the catch's
        // Result.failure.
        analysis.onFailure {
            dropEmptyResult(meal.id) // 清掉可能残留的空判定
            safeSave((mealRepository.getById(meal.id) ?: meal).copy(aiStatus = AiStatus.FAILED))
        }
        val nutrition = analysis.getOrThrow() // 失败时抛出，由下方 catch 收进 Result
        // 3. 判定落库，再标完成，并把识别到的食物名回写到 aiLabels（标签 = 识别名称）
        nutritionRepository.save(nutrition)
        // Copies the meal as stored now, so only aiLabels and status change and edits made during
        // the analysis stay.
        safeSave((mealRepository.getById(meal.id) ?: meal).copy(aiLabels = labelsOf(nutrition), aiStatus = AiStatus.DONE))
        Result.success(nutrition)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** 清掉这条饭上残留的"空判定"（没有餐判且热量为 0 的结果）。 */
    private suspend fun dropEmptyResult(mealId: String) {
        try {
            val existing = nutritionRepository.get(mealId)
            // Only a result with a blank verdict and kcal.high of 0 or less counts as empty. For
            // example, verdict "" with kcal high 0 is removed, but verdict "" with kcal high 350
            // is kept.
            if (existing != null && existing.verdict.isBlank() && existing.total.kcal.high <= 0) {
                nutritionRepository.remove(mealId)
            }
        } catch (_: Throwable) {
            // 清理失败不影响主流程
        }
    }

    /** 直接在作用域上跑一条流水线。 */
    fun launch(meal: Meal) {
        scope.launch { run(meal) }
    }

    /** 只接手"该有判定却还没"且不在分析中的饭。 */
    fun launchIfNeeded(meal: Meal) {
        // The contains check only skips obvious repeats. If the meal is claimed between this check
        // and the launch, run's add still rejects it.
        if (needsWork(meal) && !inFlight.contains(meal.id)) {
            scope.launch { run(meal) }
        }
    }

    /**
     * 启动补判：只看最近 [days] 天、且"有照片 + 待发起/处理中超时"的饭，逐条顺序跑。
     * 返回发起分析的条数。
     */
    suspend fun backfill(days: Int = BACKFILL_DAYS): Int {
        val today = LocalDate.now()
        // A value below 1 is raised to 1, so backfill(0) still scans today.
        val window = days.coerceAtLeast(1)
        var started = 0
        for (offset in 0 until window) {
            val date = today.minusDays(offset.toLong())
            // A failed read for one day counts as an empty day, so the remaining dates are still
            // scanned.
            val meals = runCatching { mealRepository.observeDay(date).first() }.getOrElse { emptyList() }
            for (meal in meals) {
                if (needsWork(meal) && !inFlight.contains(meal.id)) {
                    // started counts meals handed to run, not successful analyses. Each run is
                    // awaited, so meals are processed one at a time. With days = 3, today and the
                    // two previous dates are scanned.
                    started++
                    run(meal)
                }
            }
        }
        return started
    }

    /** 一顿饭是否该由本进程动手：有照片、且"待发起"或"处理中卡了太久"。 */
    private fun needsWork(meal: Meal): Boolean {
        if (!meal.hasPhoto) return false
        return when (meal.aiStatus) {
            AiStatus.NONE -> true
            // toMinutes truncates. A meal updated 12 minutes ago gives 12 ≥ 10 and is picked up,
            // but one updated 9 minutes 59 seconds ago gives 9 and is skipped.
            AiStatus.PENDING -> Duration.between(meal.updatedAt, Instant.now()).toMinutes() >= STALE_PENDING_MINUTES
            AiStatus.DONE, AiStatus.FAILED -> false
        }
    }

    /**
     * 合算分析：把同组多顿饭一次送去分析，结果落库。
     * 错误收进 Result 不外抛；不回写各顿饭的状态和标签。
     */
    suspend fun runGroup(date: LocalDate, type: MealType, meals: List<Meal>): Result<MealNutrition> = try {
        // If the group analysis fails, getOrThrow throws here, nothing is saved, and the catch
        // returns the failure.
        val result = coachRepository.analyzeMealGroup(date, type, meals).getOrThrow()
        nutritionRepository.save(result)
        Result.success(result)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** 在作用域上跑整组合算分析；空组不做任何事。 */
    fun launchGroup(date: LocalDate, type: MealType, meals: List<Meal>) {
        if (meals.isEmpty()) return
        scope.launch { runGroup(date, type, meals) }
    }

    /** 保存饭的状态，失败时忽略。 */
    private suspend fun safeSave(meal: Meal) {
        try {
            mealRepository.save(meal)
        } catch (_: Throwable) {
            // 写状态失败不影响主流程
        }
    }

    /** 分析成功后的标签：优先识别出的食物名（菜名 + 条目名），去重，上限 MAX_LABELS。 */
    private fun labelsOf(nutrition: MealNutrition): List<String> {
        val names = mutableListOf<String>()
        if (nutrition.dish.isNotBlank()) names += nutrition.dish
        nutrition.items.forEach { item ->
            if (item.name.isNotBlank() && item.name !in names) names += item.name
        }
        // The dish goes in first, and item names already present are skipped before the cap is
        // applied. For dish "A" with items A, B, C, D, E, the list is [A, B, C, D, E], and this
        // returns [A, B, C, D].
        return names.take(MAX_LABELS)
    }

    private companion object {
        const val MAX_LABELS = 4
        /** PENDING 超过这么久还没完成，视为卡住的半成品，可重新补判。 */
        const val STALE_PENDING_MINUTES = 10L
        /** 补判回溯窗口：最近 3 天。 */
        const val BACKFILL_DAYS = 3
    }
}
