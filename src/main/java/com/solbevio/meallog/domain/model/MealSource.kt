package com.solbevio.meallog.domain.model

/** 一餐的来源。 */
enum class MealSource { CAMERA, GALLERY, MANUAL }
