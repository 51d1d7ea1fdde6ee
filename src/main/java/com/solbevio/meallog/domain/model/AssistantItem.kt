package com.solbevio.meallog.domain.model

/**
 * 回答里的单条热量明细。
 *
 * @property label 条目名称。
 * @property kcalLow 热量下限。
 * @property kcalHigh 热量上限。
 * @property source "table"=查表，"model"=估算。
 */
data class AssistantItem(
    val label: String,
    val kcalLow: Int,
    val kcalHigh: Int,
    val source: String = "table",
) {
    /** 来源为 "model" 时为估算值。 */
    val isEstimated: Boolean get() = source == "model"
}
