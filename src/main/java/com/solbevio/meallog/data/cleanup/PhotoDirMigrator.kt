/*
 * Runs the local and thumbnail paths of every attachment with files through the mover, writes any
 * new paths back, and returns the number of attachments updated.
 */
package com.solbevio.meallog.data.cleanup

import com.solbevio.meallog.data.local.dao.MealDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 照片目录迁移：
 * 通过 [LegacyPhotoMover] 把 attachment 的 localPath / thumbLocalPath 指向的旧目录文件
 * 搬到当前账号目录，并更新 DB。返回更新的 attachment 数。
 */
class PhotoDirMigrator(
    private val mover: LegacyPhotoMover,
    private val dao: MealDao,
    private val accountId: String?,
) {
    suspend fun migrate(): Int = withContext(Dispatchers.IO) {
        if (accountId.isNullOrBlank()) return@withContext 0

        var changed = 0
        dao.attachmentsWithFiles().forEach { att ->
            val newLocal = mover.moveIfLegacy(att.localPath)
            val newThumb = mover.moveIfLegacy(att.thumbLocalPath)
            // The row is updated once per attachment even if both files moved. A path that did not
            // move keeps its stored value, so a single moved file still updates the row.
            if (newLocal != null || newThumb != null) {
                dao.updateAttachmentPaths(
                    id = att.id,
                    localPath = newLocal ?: att.localPath,
                    thumbLocalPath = newThumb ?: att.thumbLocalPath,
                )
                changed++
            }
        }
        changed
    }
}
