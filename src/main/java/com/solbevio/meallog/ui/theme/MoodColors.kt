/*
 * Maps each Mood to its accent color and draws a missing mood the same as MEH.
 */
package com.solbevio.meallog.ui.theme

import com.solbevio.meallog.domain.model.Mood

fun moodColor(mood: Mood?) = when (mood) {
    Mood.GREAT -> MoodGreat
    Mood.GOOD -> MoodGood
    Mood.MEH -> MoodMeh
    Mood.STUFFED -> MoodStuffed
    Mood.NO_APPETITE -> MoodLow
    null -> MoodMeh
}
