package com.solbevio.meallog.domain.model

/** 用户提问 + 回答（或错误）。失败时 [answer] 为 null + [error] 文案。 */
data class AssistantTurn(
    val question: String,
    val answer: AssistantAnswer? = null,
    val error: String? = null,
) {
    /**
     * Judged by answer alone: a null answer counts as failure even when error is null.
     */
    val isFailure: Boolean get() = answer == null
}
