/*
 * Turns an image from a content URI or a file into stored JPEGs under a per-account photo root,
 * then returns their paths and the main image's size as a StoredImage. Both entry points run on
 * the IO dispatcher. Each decodes the image, reads the EXIF rotation, rotates the bitmap and hands
 * it to persist. persist scales the bitmap, writes the main image and a thumbnail derived from it,
 * and then recycles every bitmap it was given. photoRoot is fixed at construction, so a different
 * account needs a new instance. Two separate helpers return a file's bytes, or a tiny blurred copy
 * of a thumbnail, as Base64.
 */
package com.solbevio.meallog.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.solbevio.meallog.domain.model.StoredImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片处理流水线：
 * - 长边缩至 1440 保原图，存入 filesDir/photos/<accountId>/<yyyyMM>/<id>.jpg
 * - 缩略图 400 一并生成于 <yyyyMM>/thumbs/<id>.jpg
 * - 按 EXIF 旋转角度应用旋转
 * - 两接入口：URI + File。
 * - 账号隔离：photoDirOf(accountId) —— 所有图片路径（main/thumb）均落在
 *   photos/<accountId>/ 下。
 */
class ImagePipeline(
    private val context: Context,
    accountId: String? = null,
) {

    /** 账号专属的图片根目录。 */
    private val photoRoot: File = photoDirOf(context, accountId)

    private val monthFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMM")
    private val longEdge = 1440
    private val thumbEdge = 400

    suspend fun storeFromUri(uri: Uri): StoredImage = withContext(Dispatchers.IO) {
        // decodeSampled returns null when the stream cannot be opened or decoding fails, and error
        // then throws IllegalStateException to the caller.
        val bitmap = decodeSampled(uri) ?: error("读不到这张图：$uri")
        // The EXIF read opens a second stream, and a missing stream or any exception means no
        // rotation.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream).rotationDegrees
            } ?: 0
        } catch (_: Throwable) { 0 }
        persist(applyRotation(bitmap, orientation))
    }

    suspend fun storeFromFile(file: File): StoredImage = withContext(Dispatchers.IO) {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: error("读不到这张图：${file.path}")
        val orientation = try { ExifInterface(file).rotationDegrees } catch (_: Throwable) { 0 }
        // The source file is deleted only after persist returns, so a failed decode or write
        // leaves it in place; a failed delete is ignored.
        val stored = persist(applyRotation(bitmap, orientation))
        // 删除原文件
        try { file.delete() } catch (_: Throwable) {}
        stored
    }

    private fun persist(bitmap: Bitmap): StoredImage {
        // The month folder comes from today's local date at save time, not from the photo's own
        // date.
        val month = LocalDate.now().format(monthFormat)
        val id = UUID.randomUUID().toString()
        val dir = File(photoRoot, month).apply { mkdirs() }
        val thumbDir = File(dir, "thumbs").apply { mkdirs() }
        // When the long edge is already at most 1440, scaled is the same object as bitmap.
        val scaled = scaleToLongEdge(bitmap, longEdge)
        val mainFile = File(dir, "$id.jpg").also { writeJpeg(scaled, it, quality = 85) }
        // The thumbnail is scaled from the already reduced main image, and it is scaled itself
        // when that image is at most 400 on its long edge.
        val thumb = scaleToLongEdge(scaled, thumbEdge)
        val thumbFile = File(thumbDir, "$id.jpg").also { writeJpeg(thumb, it, quality = 80) }
        val result = StoredImage(
            localPath = mainFile.absolutePath,
            thumbLocalPath = thumbFile.absolutePath,
            width = scaled.width,
            height = scaled.height,
        )
        // 释放中间层（scaled 若与 bitmap 不同才回收，以防把输入 bitmap 误伤）
        if (scaled !== bitmap) scaled.recycle()
        if (thumb !== scaled && thumb !== bitmap) thumb.recycle()
        // The input bitmap is recycled last, after both writes, so callers must not use it
        // afterwards.
        bitmap.recycle()
        return result
    }

    private fun decodeSampled(uri: Uri): Bitmap? {
        // This first pass reads only the dimensions; unknown bounds give sample size 1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var size = 1; var w = width; var h = height
        // Halving continues only while both sides stay at least 1440, e.g. 6000x4000 gives size 2
        // (decoded about 3000x2000).
        while (w / 2 >= longEdge && h / 2 >= longEdge) { w /= 2; h /= 2; size *= 2 }
        return size
    }

    private fun scaleToLongEdge(source: Bitmap, edge: Int): Bitmap {
        val longest = maxOf(source.width, source.height)
        if (longest <= edge) return source
        val ratio = edge.toFloat() / longest.toFloat()
        // For 3000x2000 and edge 1440, the ratio is 0.48, giving 1440x960; coerceAtLeast keeps
        // extreme aspect ratios from producing a zero side.
        val w = (source.width * ratio).toInt().coerceAtLeast(1)
        val h = (source.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, w, h, true)
    }

    private fun applyRotation(source: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return source
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        // A 90 or 270 degree rotation swaps width and height, and it happens before scaling.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, m, true)
    }

    private fun writeJpeg(bitmap: Bitmap, target: File, quality: Int) {
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    /**
     * 模糊占位：读取缩略图并缩成极小 JPEG，返回其 Base64；失败时返回 null。
     */
    suspend fun makeBlurBase64(thumbPath: String): String? = withContext(Dispatchers.IO) {
        try {
            val src = BitmapFactory.decodeFile(thumbPath) ?: return@withContext null
            // 先等比缩至 18px 宽（极小），再插值放大至 72px 产生"糊"视觉，再 JPEG 45 质量
            val smallW = 18
            // Integer division keeps the aspect ratio roughly, e.g. a 400x300 thumbnail gives
            // 18x13, then 72x54.
            val smallH = (src.height * smallW / src.width).coerceAtLeast(1)
            val small = Bitmap.createScaledBitmap(src, smallW, smallH, true)
            val upW = 72
            val upH = (src.height * upW / src.width).coerceAtLeast(1)
            // The unfiltered upscale keeps the small image's coarse blocks.
            val up = Bitmap.createScaledBitmap(small, upW, upH, false)
            val bos = ByteArrayOutputStream()
            up.compress(Bitmap.CompressFormat.JPEG, 45, bos)
            Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            // Any failure, including an out-of-memory error, yields null instead of throwing.
            null
        }
    }

    /**
     * 读取 path 对应文件并 Base64 编码；失败时返回 null。
     */
    suspend fun readBase64(path: String): String? = withContext(Dispatchers.IO) {
        try {
            // The whole file is read into memory before encoding.
            val bytes = File(path).readBytes()
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Throwable) { null }
    }

    companion object {
        /**
         * 账号隔离：返回该账号专属的图片根目录 File("filesDir/photos/<accountId>")。
         * - accountId 为空或空白（未登录游客态）→ 退回 `photos/guest`。
         */
        fun photoDirOf(context: Context, accountId: String?): File {
            // A non-blank accountId is used verbatim as a path segment.
            val scope = if (accountId.isNullOrBlank()) "guest" else accountId
            return File(context.filesDir, "photos/$scope")
        }

        /**
         * 旧版单用户布局的根目录（filesDir/photos）。
         */
        fun legacyPhotoRoot(context: Context): File = File(context.filesDir, "photos")
    }
}
