/*
 * Describes one media item linked to a meal through mealId, with optional local, thumbnail and
 * remote locations.
 */
package com.solbevio.meallog.domain.model

data class Attachment(
    val id: String,
    val mealId: String,
    val kind: AttachmentKind = AttachmentKind.IMAGE,
    val localPath: String? = null,
    val thumbLocalPath: String? = null,
    val remotePath: String? = null,
    val blurRemoteUrl: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val orderIndex: Int = 0,
)
