package com.solbevio.meallog.domain.model

/**
 * 一轮追问结果。
 * - done：是否已无需继续追问；
 * - questions：这轮要问的问题；
 * - missing：缺少的信息。
 */
data class InterviewTurn(
    val done: Boolean,
    val questions: List<CoachQuestion> = emptyList(),
    val missing: List<String> = emptyList(),
)
