package com.solbevio.meallog.ui.coach

/**
 * Bound callback; invoking it calls load on the captured RecommendViewModel.
 */
private class RecommendLoadRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, RecommendViewModel::class.java, "load", "load()V", 0) {
  override fun invoke() {
    (receiver as RecommendViewModel).load()
  }
}
