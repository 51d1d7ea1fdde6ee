package com.solbevio.meallog.ui.coach

/**
 * Bound callback; invoking it calls saveDraft on the captured view model.
 */
private class SaveDraftRef(
  viewModel: kotlin.Any,
) : kotlin.jvm.functions.Function0<kotlin.Any?>, kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, CoachProfileViewModel::class.java, "saveDraft", "saveDraft()V", 0) {
  override fun invoke() {
    (receiver as CoachProfileViewModel).saveDraft()
  }
}
