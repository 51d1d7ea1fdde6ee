package com.solbevio.meallog.ui.coach

/**
 * Bound callback; invoking it calls load on the captured view model.
 */
private class LoadRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, CoachProfileViewModel::class.java, "load", "load()V", 0) {
  override fun invoke() {
    (receiver as CoachProfileViewModel).load()
  }
}
