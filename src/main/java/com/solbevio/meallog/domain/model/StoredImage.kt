package com.solbevio.meallog.domain.model

/** 本地存储的图片及其缩略图。 */
data class StoredImage(
    val localPath: String,
    val thumbLocalPath: String,
    val width: Int,
    val height: Int,
)
