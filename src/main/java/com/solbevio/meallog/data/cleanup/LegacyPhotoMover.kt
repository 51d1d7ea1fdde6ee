/*
 * Moves a photo from the legacy root into the account root under the same relative path, only when
 * its first-level folder is six digits, and returns the new absolute path or null.
 */
package com.solbevio.meallog.data.cleanup

import java.io.File

/**
 * 照片目录迁移：
 * 把 legacy 根目录下首级目录命中 `<yyyyMM>` 模式的文件，按相同的相对路径搬到当前账号根目录下。
 */
class LegacyPhotoMover(
    legacyRoot: File,
    accountRoot: File,
) {
    /**
     * The trailing separator keeps sibling folders out: a legacy root of /photos does not match
     * /photos2/x.jpg.
     */
    private val legacyPrefix: String = legacyRoot.absoluteFile.path + File.separator
    private val accountPrefix: String = accountRoot.absoluteFile.path + File.separator
    private val accountRootFile: File = accountRoot.absoluteFile

    /** 返回新绝对路径；文件不存在、不属于 legacy 目录、已迁移或搬移失败则返回 null。 */
    fun moveIfLegacy(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val src = File(path).absoluteFile
        if (!src.isFile) return null
        // This is checked before the legacy prefix, so files already under the account root are
        // skipped even when that root lies inside the legacy root.
        if (src.path.startsWith(accountPrefix)) return null  // 已经在账号目录下
        if (!src.path.startsWith(legacyPrefix)) return null

        val rel = src.path.removePrefix(legacyPrefix)         // e.g. "202605/foo.jpg"
        // Only the first segment is tested: "202605/foo.jpg" passes, but a file directly in the
        // legacy root yields "foo.jpg" itself and fails.
        if (!MONTH_DIR.matches(rel.substringBefore(File.separator))) return null

        val dst = File(accountRootFile, rel)
        val moved = runCatching {
            dst.parentFile?.mkdirs()
            if (dst.exists()) dst.delete()
            if (!src.renameTo(dst)) {
                // 重命名失败（如跨文件系统）时改为复制后删除源文件
                src.copyTo(dst, overwrite = true)
                src.delete()
            } else {
                true
            }
        }.getOrDefault(false)
        return if (moved && dst.isFile) dst.absolutePath else null
    }

    private companion object {
        private val MONTH_DIR = Regex("^\\d{6}$")
    }
}
