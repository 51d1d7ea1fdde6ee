/*
 * Backs the capture screen, which has three entry points: a camera file, a gallery Uri and a
 * manual record. Each entry point first consumes the one-shot "new meal" token, sets working, and
 * then in viewModelScope stores the image if there is one and records the meal through
 * captureMeal. On success it hands the meal to background upload and nutrition analysis. On
 * failure it fills error instead of throwing. For a capture to open a new meal, expectNewMeal must
 * be called with the same MealType no more than 60 seconds before it.
 */
package com.solbevio.meallog.ui.capture

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.core.image.ImagePipeline
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.usecase.CaptureMeal
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 拍照页的 ViewModel：相机、图库、手动三个入口。存图交给 [ImagePipeline]，落库交给 [CaptureMeal]。
 *
 * 出错一律走 [error] 回吐一句人话。
 */
class CaptureViewModel(private val app: AppContainer) : ViewModel() {

    /** 任一入口正在处理。 */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working

    /** 一次性错误提示（保存/记录失败）。调 clearError() 清掉。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    fun clearError() { _error.value = null }

    /**
     * 相机拍下的文件：存进图库，按目标餐次落库，后台同步+分析，成功回 [onDone]。
     * 失败时删掉原文件、给出提示并回 [onFailed]。
     */
    fun onCameraFileCaptured(file: File, targetMealType: MealType, onDone: () -> Unit, onFailed: () -> Unit = {}) {
        // The token is consumed synchronously, before the coroutine starts, so a second capture
        // never reuses it. For example, after expectNewMeal(LUNCH) at time t, a LUNCH capture at
        // t+30s gets true, a capture at t+61s gets false, and a DINNER capture gets false, and the
        // token is cleared in every case.
        val expectNewMeal = consumeExpectedNewMeal(targetMealType)
        _working.value = true
        viewModelScope.launch {
            try {
                val stored = app.imagePipeline.storeFromFile(file)
                val meal = app.captureMeal(MealSource.CAMERA, images = listOf(stored), mealTypeOverride = targetMealType, forceNewMeal = expectNewMeal)
                // Runs only after captureMeal returns, so a meal that failed to record is never
                // uploaded or analysed.
                syncInBackground(meal)
                onDone()
            } catch (t: Throwable) {
                // 删掉没存上的原件（删除失败不影响提示），回人话、走 onFailed
                runCatching { file.delete() }
                _error.value = "这一张没存上（${reason(t)}），再拍一次试试"
                onFailed()
            } finally {
                // Runs on success, failure and cancellation, so the working indicator cannot stay
                // stuck on.
                _working.value = false
            }
        }
    }

    /**
     * 用户从系统相册挑的一张图：与相机路径相同——存进图库，按目标餐次落库，后台同步+分析。
     * 复用 [ImagePipeline.storeFromUri]。
     */
    fun onGalleryUri(uri: Uri, targetMealType: MealType, onDone: () -> Unit, onFailed: () -> Unit = {}) {
        val expectNewMeal = consumeExpectedNewMeal(targetMealType)
        _working.value = true
        viewModelScope.launch {
            try {
                val stored = app.imagePipeline.storeFromUri(uri)
                val meal = app.captureMeal(MealSource.GALLERY, images = listOf(stored), mealTypeOverride = targetMealType, forceNewMeal = expectNewMeal)
                syncInBackground(meal)
                onDone()
            } catch (t: Throwable) {
                // Unlike the camera path, nothing is deleted here, because the source is the
                // picked Uri rather than a file this screen owns.
                _error.value = "这张图没补上（${reason(t)}），换一张或直接拍一张"
                onFailed()
            } finally {
                _working.value = false
            }
        }
    }

    /**
     * 长按快门「手动记录」：落一个零图餐次，总是另起一餐，然后同步 + 分析。
     */
    fun onManualRecord(targetMealType: MealType, onDone: () -> Unit, onFailed: () -> Unit = {}) {
        // The result is ignored because forceNewMeal is hard-coded to true below. Consuming the
        // token only keeps it from applying to a later capture.
        consumeExpectedNewMeal(targetMealType)  // 总是另起一餐，但仍耗掉令牌
        _working.value = true
        viewModelScope.launch {
            try {
                val meal = app.captureMeal(
                    MealSource.MANUAL,
                    images = emptyList(),
                    mealTypeOverride = targetMealType,
                    forceNewMeal = true,
                )
                syncInBackground(meal)
                onDone()
            } catch (t: Throwable) {
                _error.value = "这次没记上（${reason(t)}），再长按一次试试"
                onFailed()
            } finally {
                _working.value = false
            }
        }
    }

    // 后台上传（失败忽略）并启动营养分析。
    private fun syncInBackground(meal: Meal) {
        // Launched in applicationScope rather than viewModelScope, so the upload outlives this
        // screen. Its failures are swallowed and never reach error.
        app.applicationScope.launch { runCatching { app.mealUploader.upload(meal) } }
        app.nutritionAnalyzer.launch(meal)
    }

    /** 异常 → 一句人话原因（落提示句用）：取异常消息（截到 40 字防超长），没有则为「未知错误」。 */
    private fun reason(t: Throwable): String = t.message?.trim()?.take(40)?.takeIf(String::isNotBlank) ?: "未知错误"

    companion object {
        /** 开新餐意图的有效期。 */
        private const val EXPECT_TTL_MS = 60_000L

        /**
         * Companion state is shared by every CaptureViewModel instance and survives any single
         * ViewModel being cleared.
         */
        private var expectedAtMs = 0L

        private var expectedType: MealType? = null

        /** 声明「下一次落库我想开新餐、目标类型是 [type]」。 */
        fun expectNewMeal(type: MealType) {
            expectedType = type
            expectedAtMs = System.currentTimeMillis()
        }

        // 消费 expectNewMeal 记下的意图：目标类型一致且未过期才算命中；无论是否命中都清掉。
        private fun consumeExpectedNewMeal(targetType: MealType): Boolean {
            val hit = expectedType != null && expectedType == targetType &&
                System.currentTimeMillis() - expectedAtMs <= EXPECT_TTL_MS
            expectedType = null
            expectedAtMs = 0
            return hit
        }

        /**
         * The cast requires the running Application to be MealLogApp. Any other Application type
         * throws here.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { CaptureViewModel((this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MealLogApp).container) }
        }
    }
}
