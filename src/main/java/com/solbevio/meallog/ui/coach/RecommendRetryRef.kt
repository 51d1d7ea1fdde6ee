package com.solbevio.meallog.ui.coach

/**
 * Retry callback; calls the same load, so its in-progress guard applies.
 */
private class RecommendRetryRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, RecommendViewModel::class.java, "load", "load()V", 0) {
  override fun invoke() {
    (receiver as RecommendViewModel).load()
  }
}
