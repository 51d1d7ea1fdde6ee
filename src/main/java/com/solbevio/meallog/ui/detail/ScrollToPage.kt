package com.solbevio.meallog.ui.detail

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the given page. */
suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    // Suspends until the animation finishes, so call it from a coroutine.
    pagerState.animateScrollToPage(index)
}
