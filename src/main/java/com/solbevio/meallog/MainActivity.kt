package com.solbevio.meallog

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solbevio.meallog.ui.AppShell
import com.solbevio.meallog.ui.theme.MealLogTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MealLogTheme { AppShell() } }
    }
}
