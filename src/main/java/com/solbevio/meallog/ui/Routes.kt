package com.solbevio.meallog.ui

/** Navigation route constants. */
object Routes {
    const val FRIENDS = "friends"
    const val PROFILE = "profile"

    const val TODAY = "today"
    const val FEED = "feed?handle={handle}"
    const val DAY = "day/{date}"
    const val GROUP = "group/{date}/{type}"
    const val DETAIL = "detail/{mealId}"

    // Capture routes; mealType optionally seeds the meal category.
    const val CAPTURE_PLAIN = "capture" // entry without a meal type
    const val CAPTURE = "capture?mealType={mealType}"

    // Prefix for building a capture route with a concrete meal type.
    const val CAPTURE_TARGET = "capture?mealType="
    const val COACH = "coach"
    const val RECOMMEND = "recommend"
    const val SUMMARY = "summary"
}
