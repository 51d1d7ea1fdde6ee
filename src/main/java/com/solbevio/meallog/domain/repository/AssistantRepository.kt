/*
 * Declares one suspending call that sends a question with earlier turns and context, returning the
 * assistant's answer wrapped in a Result.
 */
package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.AssistantAnswer
import com.solbevio.meallog.domain.model.AssistantContext
import com.solbevio.meallog.domain.model.AssistantTurn

interface AssistantRepository {
    suspend fun ask(
        question: String,
        history: List<AssistantTurn> = emptyList(),
        context: AssistantContext,
    ): Result<AssistantAnswer>
}
