package com.solbevio.meallog.ui.today

import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.NutrientRange

/** kind 時段模塊 */
data class MealSlotUi(
    val type: MealType,
    val meals: List<Meal>,      // 該種類當天全部記錄
    val firstTime: String,      // 時段首條時間(05:08)
    val lastTime: String,       // 該種類最後一條時間(05:55)
    val count: Int,             // 該種類條數
    val photoCount: Int = 0,    // 帶圖條數
    val isFuture: Boolean,
    // 估算 + verdict(可能為空)
    val kcal: NutrientRange? = null,
    val verdictLabel: String? = null,
    val verdictTone: String? = null,
    val pendingAnalysis: Boolean = false,
    val notice: String? = null,
    val hasPhoto: Boolean = false,
)
