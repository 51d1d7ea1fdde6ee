/*
 * Syncs a locally stored meal to the backend over HttpJson, using the AuthRepository session for
 * both the user id and the token. upload turns one attachment into two JPEG objects through
 * ImagePipeline and stores them. It then posts a meal row that points at their URLs. delete
 * removes that row by id, and both calls return false when there is no session.
 */
package com.solbevio.meallog.data.sync

import android.util.Base64
import com.solbevio.meallog.core.ApiConfig
import com.solbevio.meallog.core.image.ImagePipeline
import com.solbevio.meallog.data.remote.HttpJson
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.repository.AuthRepository
import java.time.Instant
import org.json.JSONObject

/**
 * 把本地餐食推到远端：先上传图片（缩略图 + 模糊占位）拿到 URL，
 * 再 upsert 一行元数据到 meals 表，返回请求是否成功。
 */
class MealUploader(
    private val authRepository: AuthRepository,
    private val imagePipeline: ImagePipeline,
) {
    suspend fun upload(meal: Meal): Boolean {
        // 没有登录、没有附件或附件没有本地路径就返回 false；
        // 单张图上传失败时对应 URL 置空，元数据照常同步。
        val session = authRepository.session.value ?: return false
        val att = meal.attachments.lastOrNull() ?: return false
        // Both the thumbnail and the blurred placeholder come from this one path, which prefers
        // the thumbnail file over the full image.
        val anchor = att.thumbLocalPath ?: att.localPath ?: return false
        val uid = session.account.id
        // The pipeline returns Base64 text, so it is decoded back to raw bytes here; a null result
        // skips that upload.
        val thumbBytes = imagePipeline.readBase64(anchor)?.let { Base64.decode(it, Base64.DEFAULT) }
        val blurBytes = imagePipeline.makeBlurBase64(anchor)?.let { Base64.decode(it, Base64.DEFAULT) }

        // Object names are fixed per user and meal: user u1 and meal m9 give u1/m9_thumb.jpg,
        // stored under meals/.
        val thumbUrl = thumbBytes?.let { uploadImage("$uid/${meal.id}_thumb.jpg", it, session.token) }
        val blurUrl = blurBytes?.let { uploadImage("$uid/${meal.id}_blur.jpg", it, session.token) }

        val row = JSONObject().apply {
            put("id", meal.id)
            put("user_id", uid)
            put("type", meal.type.name)
            put("eaten_at", meal.eatenAt.toEpochMilli())
            put("local_date", meal.localDate.toString())
            put("visibility", meal.visibility.name)
            put("mood", meal.mood?.name ?: JSONObject.NULL)
            put("thumb_url", thumbUrl ?: JSONObject.NULL)
            put("blur_url", blurUrl ?: JSONObject.NULL)
            // Stamped with the upload time, not the meal's edit time.
            put("updated_at", Instant.now().toString())
        }
        return HttpJson.post(
            path = "/rest/v1/meals",
            body = row,
            token = session.token,
            prefer = "resolution=merge-duplicates,return=minimal",
        ).isSuccess
    }

    /** 删远端一餐；Storage 里的图片不删 */
    suspend fun delete(mealId: String): Boolean {
        val session = authRepository.session.value ?: return false
        // Selects the row through an eq match on its id in the query string.
        return HttpJson.delete("/rest/v1/meals?id=eq.$mealId", null, session.token).isSuccess
    }

    private suspend fun uploadImage(objectPath: String, bytes: ByteArray, token: String): String? {
        val r = HttpJson.uploadObject("meals/$objectPath", bytes, "image/jpeg", token)
        return if (r.isSuccess) ApiConfig.storageUrl("meals/$objectPath") else null
    }
}
