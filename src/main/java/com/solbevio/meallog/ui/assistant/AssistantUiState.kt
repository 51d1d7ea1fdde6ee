/*
 * Holds the assistant panel's immutable state: draft input, send progress, latest question, answer
 * or error, prior turns and retry availability.
 */
package com.solbevio.meallog.ui.assistant

import com.solbevio.meallog.domain.model.AssistantAnswer
import com.solbevio.meallog.domain.model.AssistantTurn

data class AssistantUiState(
    val open: Boolean = false,
    val input: String = "",
    val sending: Boolean = false,
    val elapsedSeconds: Int = 0,
    val question: String? = null,
    val answer: AssistantAnswer? = null,
    val error: String? = null,
    val history: List<AssistantTurn> = emptyList(),
    val canRetry: Boolean = false,
) {
    /**
     * True only while no request is in flight and the input has a non-whitespace character, so "
     * " gives false.
     */
    val canSend: Boolean get() = !sending && input.isNotBlank()
}
