package com.solbevio.meallog.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** iOS-system-like type scale using the system default font family. */
val MealLogTypography = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.37.sp, lineHeight = 41.sp),
    displaySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.36.sp, lineHeight = 34.sp),
    titleLarge   = TextStyle(fontFamily = FontFamily.Default, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.35.sp, lineHeight = 28.sp),
    titleMedium  = TextStyle(fontFamily = FontFamily.Default, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.38.sp, lineHeight = 25.sp),
    titleSmall   = TextStyle(fontFamily = FontFamily.Default, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = -0.41.sp, lineHeight = 22.sp),
    bodyLarge    = TextStyle(fontFamily = FontFamily.Default, fontSize = 17.sp, fontWeight = FontWeight.Normal, letterSpacing = -0.41.sp, lineHeight = 24.sp),
    bodyMedium   = TextStyle(fontFamily = FontFamily.Default, fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = -0.24.sp, lineHeight = 21.sp),
    labelLarge   = TextStyle(fontFamily = FontFamily.Default, fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = -0.24.sp, lineHeight = 20.sp),
    labelMedium  = TextStyle(fontFamily = FontFamily.Default, fontSize = 13.sp, fontWeight = FontWeight.Normal, letterSpacing = -0.08.sp, lineHeight = 18.sp),
    labelSmall   = TextStyle(fontFamily = FontFamily.Default, fontSize = 11.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.07.sp, lineHeight = 13.sp),
)
