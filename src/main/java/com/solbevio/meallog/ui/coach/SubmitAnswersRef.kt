package com.solbevio.meallog.ui.coach

/**
 * Bound callback; invoking it calls submitAnswers on the captured view model.
 */
private class SubmitAnswersRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, CoachProfileViewModel::class.java, "submitAnswers", "submitAnswers()V", 0) {
  override fun invoke() {
    (receiver as CoachProfileViewModel).submitAnswers()
  }
}
