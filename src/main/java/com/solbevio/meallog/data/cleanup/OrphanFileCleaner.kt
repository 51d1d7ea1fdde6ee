/*
 * Deletes image files under photoRoot whose absolute path the DAO does not record as a local or
 * thumbnail path, and returns how many were deleted. It does nothing without an account, an
 * existing photo root or at least one meal row.
 */
package com.solbevio.meallog.data.cleanup

import com.solbevio.meallog.data.local.dao.MealDao
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 孤儿文件清理：photoRoot 下磁盘上有但数据库没记录的图片文件 → 删除。
 * 仅在数据库里仍有 meal 记录时才执行。返回删除的文件数。
 */
class OrphanFileCleaner(
    private val photoRoot: File,
    private val accountId: String?,
    private val dao: MealDao,
) {
    suspend fun clean(): Int = withContext(Dispatchers.IO) {
        if (accountId.isNullOrBlank() || !photoRoot.exists()) return@withContext 0

        // 没有任何记录时跳过，不做删除。
        if (dao.totalMealCount() == 0) return@withContext 0

        val known = buildSet {
            addAll(dao.allLocalPaths())
            addAll(dao.allThumbPaths())
        }

        var removed = 0
        // Every subdirectory is walked. Only jpg, jpeg, png and webp files, matched
        // case-insensitively, are candidates, and a file counts as known only if its absolute path
        // string equals a stored path exactly.
        photoRoot.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }
            .forEach { file ->
                if (file.absolutePath !in known) {
                    // A delete that fails or throws is not counted.
                    if (runCatching { file.delete() }.getOrDefault(false)) removed++
                }
            }
        removed
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")
    }
}
