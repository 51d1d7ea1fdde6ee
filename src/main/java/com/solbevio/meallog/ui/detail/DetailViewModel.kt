/*
 * Backs the detail screen for one meal, identified by mealId, and exposes its data as state flows.
 * reload() reads the meal into _meal. That value drives two things: observeNutrition(), which is
 * keyed on the meal's date, and loadReceivedComments(), which waits for the first loaded meal.
 * Every edit goes through the container and then calls reload(), so the screen shows what storage
 * holds rather than local guesses.
 */
package com.solbevio.meallog.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealComment
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Portion
import com.solbevio.meallog.domain.model.RemoteComment
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.model.Visibility
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class DetailViewModel(
    private val app: AppContainer,
    private val mealId: String,
) : ViewModel() {

    /**
     * Holds null both before the first read finishes and when no meal is found, so loaded is
     * needed to tell the two apart.
     */
    private val _meal = MutableStateFlow<Meal?>(null)
    val meal: StateFlow<Meal?> = _meal

    /** 是否已从本地读完，用来区分「还没加载好」和「真的不存在」。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded

    private val _comments = MutableStateFlow<List<MealComment>>(emptyList())
    val comments: StateFlow<List<MealComment>> = _comments

    /** 收到的、针对这一餐的评论。 */
    private val _received = MutableStateFlow<List<RemoteComment>>(emptyList())
    val received: StateFlow<List<RemoteComment>> = _received

    // ── 教练对这一餐的分析 ──
    private val _nutrition = MutableStateFlow<MealNutrition?>(null)
    val nutrition: StateFlow<MealNutrition?> = _nutrition

    private val _analyzing = MutableStateFlow(false)
    val analyzing: StateFlow<Boolean> = _analyzing

    private val _analysisError = MutableStateFlow<String?>(null)
    val analysisError: StateFlow<String?> = _analysisError

    init {
        reload()
        observeNutrition()
        viewModelScope.launch {
            // This collection lives as long as viewModelScope, and each emission replaces the
            // whole comment list.
            app.socialRepository.observeComments(mealId).collect { _comments.value = it }
        }
        loadReceivedComments()
    }

    /**
     * 按这一餐所在的日期盯着库里的分析结果，取出这一餐的那一条；有结果就清掉错误提示。
     */
    private fun observeNutrition() {
        viewModelScope.launch {
            // Because of distinctUntilChanged, edits that keep the same date keep the current
            // subscription. When the date changes, collectLatest cancels the old date's
            // observation and starts a new one.
            _meal.filterNotNull().map { it.localDate }
                .distinctUntilChanged()
                .collectLatest { date ->
                    app.nutritionRepository.observeByDate(date).collect { map ->
                        _nutrition.value = map[mealId]
                        // If the day's map has no entry for this meal, nutrition becomes null. The
                        // error is cleared only when a result is present.
                        if (map[mealId] != null) _analysisError.value = null
                    }
                }
        }
    }

    /**
     * 拉取这一餐那天收到的评论，只留下这一餐的。拉取失败时保持原样。
     */
    fun loadReceivedComments() {
        viewModelScope.launch {
            // Suspends until _meal holds a non-null meal, then fetches by that meal's date.
            val r = app.authRepository.receivedComments(_meal.filterNotNull().first().localDate)
            if (r.isSuccess) {
                // The result covers the whole day, so only this meal's comments are kept. On
                // failure the previous list stays.
                _received.value = r.getOrThrow().filter { it.mealId == mealId }
            }
        }
    }

    // ── 写操作 ──

    fun toggleMood(mood: Mood) = mutate { it.copy(mood = if (it.mood == mood) null else mood) }

    /**
     * Picking the value that is already set clears it to null. Picking any other value replaces
     * it. Scene and mood follow the same rule.
     */
    fun togglePortion(portion: Portion) = mutate {
        it.copy(detail = it.detail.copy(portion = if (it.detail.portion == portion) null else portion))
    }

    fun toggleScene(scene: Scene) = mutate {
        it.copy(detail = it.detail.copy(scene = if (it.detail.scene == scene) null else scene))
    }

    fun setVisibility(visibility: Visibility) = mutate { it.copy(visibility = visibility) }

    fun addComment(kind: CommentKind, text: String) {
        val clean = text.trim()
        // Whitespace-only input is dropped. Other text is stored trimmed.
        if (clean.isEmpty()) return
        viewModelScope.launch { app.socialRepository.addComment(mealId, kind, clean) }
    }

    /** 让教练分析这一餐；正在分析时忽略重复调用，没有照片时直接给出提示。 */
    fun analyze() {
        if (_analyzing.value) return
        val m = _meal.value ?: return
        if (m.attachments.isEmpty()) {
            _analysisError.value = "这一餐没有照片，教练没有可看的东西"
            return
        }
        // The photo check and the analyzing check run synchronously. The flag itself is set inside
        // the coroutine.
        viewModelScope.launch {
            _analyzing.value = true
            _analysisError.value = null
            app.nutritionAnalyzer.run(m).onFailure { _analysisError.value = friendlyError(it) }
            // Re-reads the stored result after the run. If nothing is stored, the previous value
            // is kept, so a failed run doesn't blank out an earlier analysis.
            _nutrition.value = app.nutritionRepository.get(mealId) ?: _nutrition.value
            _analyzing.value = false
        }
    }

    fun delete(onDone: () -> Unit) {
        viewModelScope.launch {
            // The local delete is awaited first. Failures in the two cleanup calls are swallowed,
            // so onDone still runs.
            app.deleteMeal(mealId)
            runCatching { app.mealUploader.delete(mealId) }
            runCatching { app.coachRepository.forgetMeal(mealId) }
            onDone()
        }
    }

    /** 删掉一条媒体附件，然后重新加载这一餐。 */
    fun deleteAttachment(attachmentId: String) {
        viewModelScope.launch {
            // A failed delete is ignored, and the meal is reloaded either way.
            runCatching { app.mealRepository.deleteAttachment(attachmentId) }
            reload()
        }
    }

    // ── 内部 ──

    private fun mutate(transform: (Meal) -> Meal) {
        viewModelScope.launch {
            // The container applies the transform and saves. reload() then picks up the stored
            // result.
            app.updateMeal(mealId, transform)
            reload()
        }
    }

    private fun reload() {
        viewModelScope.launch {
            // An exception counts as not found, and loaded still becomes true.
            val got = runCatching { app.mealRepository.getById(mealId) }.getOrNull()
            _meal.value = got
            _loaded.value = true
            // 要不要分析交给 NutritionAnalyzer 判断，这里只管送。
            if (got != null) app.nutritionAnalyzer.launchIfNeeded(got)
        }
    }

    /**
     * 把连接类异常收敛成一句人话；其余错误原样显示，消息为空时给默认提示。
     */
    private fun friendlyError(e: Throwable): String {
        // Matching is by substring, and "timeout"/"timed out" ignore case. For example, "Read
        // timed out" gets the connection hint, "bad json" is shown as is, and an empty message
        // gets the default text.
        val msg = e.message.orEmpty()
        return when {
            "没起来" in msg || "连接" in msg || msg.contains("timeout", true) ||
                msg.contains("timed out", true) || "Connection" in msg ->
                "连不上教练服务。它跑在云端（Render），免费实例冷启动要等 40 秒左右，稍等一会儿再点一次。"
            msg.isNotBlank() -> msg
            else -> "分析失败，再试一次"
        }
    }

}
