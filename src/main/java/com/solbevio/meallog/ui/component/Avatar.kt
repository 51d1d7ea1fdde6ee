/*
 * Draws a circular badge: a square box of the given size is clipped to a circle and filled with a
 * diagonal gradient from a peach color to Ember, with the text centered on top in white.
 */
package com.solbevio.meallog.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solbevio.meallog.ui.theme.Ember

/** Text centered in a gradient-filled circle. */
@Composable
fun Avatar(text: String, modifier: Modifier = Modifier, size: Dp = 36.dp) {
    // The clip comes before the background so the gradient fills only the circle; swapping the two
    // would paint the whole square. The size modifier sets equal width and height, which keeps the
    // clipped shape round.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(0xFFF79B72), Ember))),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, style = MaterialTheme.typography.labelLarge) }
}
