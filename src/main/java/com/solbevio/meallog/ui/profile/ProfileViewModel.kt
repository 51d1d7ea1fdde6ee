/*
 * Profile screen state: it mirrors the session and demo-seeded flows from the app container, loads
 * coach info as soon as it is built, and runs two demo actions. The two actions are seeding sample
 * meals and batch calorie analysis. seedDemo and analyzeRecent share the busy flag, which is set
 * inside the launched coroutine and cleared in finally. lastMessage carries their progress and
 * result text to the UI.
 */
package com.solbevio.meallog.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CoachPerson
import com.solbevio.meallog.domain.model.Session
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// "我的"页：登出、拉教练信息，以及给体验版跑的两个小动作——
//   1. seedDemo：塞示例饮食记录，这次真添了内容就把最近三天带照片的记录都算一下热量
//   2. analyzeRecent：手动把最近几天带照片的饮食记录全打一遍教练热量
class ProfileViewModel(private val app: AppContainer) : ViewModel() {

    val session: StateFlow<Session?> = app.authRepository.session

    // 教练信息单独一拉——和登录态是两回事：登录态界面只关心"登没登"，这个数据来是给人看的
    // 拿不到也别让 Profile 挂掉，显示"教练没连上"就行
    private val _coach = MutableStateFlow<CoachPerson?>(null)
    val coach: StateFlow<CoachPerson?> = _coach
    private val _coachError = MutableStateFlow<String?>(null)
    val coachError: StateFlow<String?> = _coachError

    /**
     * Starts true because init launches refreshCoach at once, so the first frame shows loading,
     * not an empty coach.
     */
    var coachLoading by mutableStateOf(true)
        private set

    // =====================================================
    //  体验版 demo 相关
    // =====================================================
    var busy by mutableStateOf(false); private set
    var lastMessage by mutableStateOf<String?>(null); private set

    val demoSeeded: StateFlow<Boolean> = app.demoSeeder.seeded

    fun clearMessage() { lastMessage = null }
    fun showMessage(text: String) { lastMessage = text }

    // =====================================================
    //  生命周期
    // =====================================================
    fun logout() { app.authRepository.logout() }

    init {
        refreshCoach()
    }

    fun refreshCoach() {
        viewModelScope.launch {
            coachLoading = true
            try {
                // Success also clears any earlier error; on failure the previous coach value is
                // kept and only the error text changes.
                app.coachRepository.me().onSuccess { _coach.value = it; _coachError.value = null }
                    .onFailure { _coachError.value = "教练没连上：${it.message ?: ""}" }
            } finally {
                // Runs on success, on failure, and when me() throws, so the spinner never stays
                // stuck.
                coachLoading = false
            }
        }
    }

    // 预置示例数据，然后——只要这次真的添了内容——就对最近三天带照片的记录都跑一遍热量计算。
    fun seedDemo() {
        // Rejects a tap while a seedDemo or analyzeRecent job still holds busy, and tells the user
        // why.
        if (busy) { lastMessage = "上一件事还在跑，等它结束再点"; return }
        viewModelScope.launch {
            busy = true
            try {
                // seed 失败按 0 条处理，别让整个"我的"页崩掉
                val wasSeeded = app.demoSeeder.alreadySeeded()
                // An exception thrown by seed() is treated as zero meals added.
                val count = runCatching { app.demoSeeder.seed() }.getOrDefault(0)
                val nowSeeded = app.demoSeeder.alreadySeeded()
                lastMessage = when {
                    count > 0 -> "已载入 $count 条，正在后台让教练逐条识别（大约一分钟）"
                    // 没添加内容时区分是"之前就载入过"还是"这次就是没读到"
                    !wasSeeded && !nowSeeded -> "素材没读到：安装包里没有示例图片，或者读图都失败了"
                    else -> "示例数据之前已经载入了，这次没有重复添加"
                }
                // Awaited in the same coroutine, so busy stays true until all three days have been
                // analyzed.
                if (count > 0) analyzeRecentDays()
            } finally {
                busy = false
            }
        }
    }

    // 手动把最近 days 天带照片的饮食记录按用餐时间顺序全打一遍教练热量，并统计成功/失败顿数
    fun analyzeRecent(days: Int = 3) {
        if (busy) { lastMessage = "上一件事还在跑，等它结束再点"; return }
        viewModelScope.launch {
            busy = true
            try {
                val today = LocalDate.now()
                val all = buildList {
                    // Covers today back through days−1; with days = 3 that is today and the two
                    // days before it, and days ≤ 0 yields an empty list.
                    for (i in 0 until days) {
                        val day = today.minusDays(i.toLong())
                        // Takes only the first emission of each day's flow; a day that throws
                        // contributes no meals.
                        val meals = runCatching { app.observeDay(day).first() }.getOrDefault(emptyList())
                        addAll(meals)
                    }
                }.filter { it.attachments.isNotEmpty() }.sortedBy { it.eatenAt }
                if (all.isEmpty()) {
                    lastMessage = "这几天没有带照片的记录"
                    return@launch
                }
                lastMessage = "开始分析 ${all.size} 顿（每顿约 20 秒，可以先去别的页面）"
                var ok = 0; var fail = 0
                for (meal in all) {
                    // A meal counts as ok only when run returns a result whose isSuccess is true;
                    // a thrown exception or a failed result counts as fail, e.g. 5 meals with one
                    // throw gives 4/1.
                    if (runCatching { app.nutritionAnalyzer.run(meal) }.getOrNull()?.isSuccess == true) ok++
                    else fail++
                    lastMessage = "分析中 ${ok + fail}/${all.size}"
                }
                // Reports the total only when every meal succeeded; otherwise it gives both counts
                // and suggests retrying.
                lastMessage = if (fail == 0) "分析完了，共 ${all.size} 顿"
                else "分析完成：成功 $ok 顿，失败 $fail 顿 —— 多半是网络或教练服务的问题，可以再点一次重试"
            } finally {
                busy = false
            }
        }
    }

    /**
     * Uses the fixed days 0..2 in each day's emitted order, unsorted, and ignores every outcome.
     */
    private suspend fun analyzeRecentDays() {
        val today = LocalDate.now()
        for (i in 0..2) {
            val day = today.minusDays(i.toLong())
            val meals = runCatching { app.observeDay(day).first() }.getOrDefault(emptyList())
            for (meal in meals) {
                if (meal.attachments.isEmpty()) continue
                runCatching { app.nutritionAnalyzer.run(meal) }
                // 非致命：单条失败不影响下一条
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Reads the container from the Application via APPLICATION_KEY; the cast assumes
                // the app class is MealLogApp.
                ProfileViewModel((this[APPLICATION_KEY] as MealLogApp).container)
            }
        }
    }
}
