package com.solbevio.meallog.domain.model

/**
 * coach 结构化建议：summary / tips / swaps。
 * summary 为空白且 tips、swaps 均为空时 [isEmpty] 为 true。
 */
data class CoachAdvice(
    val summary: String = "",
    val tips: List<String> = emptyList(),
    val swaps: List<AdviceSwap> = emptyList(),
) {
    /**
     * Because of the blank check, a summary of only whitespace still counts as empty.
     */
    val isEmpty: Boolean get() = summary.isBlank() && tips.isEmpty() && swaps.isEmpty()
}
