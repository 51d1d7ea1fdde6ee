/*
 * Declares the cloud coach contract: analysis of one meal or a same-day meal group, a person
 * record, a step-by-step interview, profile saving, forgetting a meal, reviews and
 * recommendations. Every call suspends and returns a Result, so callers handle failure through
 * that value.
 */
package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.CoachPerson
import com.solbevio.meallog.domain.model.CoachReview
import com.solbevio.meallog.domain.model.InterviewTurn
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Recommendations
import java.time.LocalDate

/**
 * AI 营养师云端接口. **仅服务器可用** — 未登录/离线直接失败: 不本地兜底.
 */
interface CoachRepository {
    /** 请求单餐分析; 只返回云端结果. */
    suspend fun analyzeMeal(meal: Meal): Result<MealNutrition>

    /** 为一顿 (同日同分餐的多条 meal) 请求合并分析; 只返回云端结果. */
    suspend fun analyzeMealGroup(
        date: LocalDate,
        type: MealType,
        meals: List<Meal>,
    ): Result<MealNutrition>

    suspend fun me(): Result<CoachPerson>

    suspend fun interview(): Result<InterviewTurn>

    /**
     * Answers go in as string pairs, and the reply is the next interview turn, the same type
     * interview() returns.
     */
    suspend fun answerInterview(answers: List<Pair<String, String>>): Result<InterviewTurn>

    suspend fun saveProfile(name: String?, profileJson: String): Result<CoachPerson>

    suspend fun forgetMeal(mealId: String): Result<Unit>

    suspend fun review(days: Int): Result<CoachReview>

    suspend fun recommendations(): Result<Recommendations>
}
