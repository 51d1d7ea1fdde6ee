package com.solbevio.meallog.ui.coach

/**
 * Bound callback; invoking it calls askQuestions on the captured view model.
 */
private class AskQuestionsRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, CoachProfileViewModel::class.java, "askQuestions", "askQuestions()V", 0) {
  override fun invoke() {
    (receiver as CoachProfileViewModel).askQuestions()
  }
}
