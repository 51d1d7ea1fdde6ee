/*
 * Imports the bundled sample photos under assets/demo as meal records, spread over three meal
 * slots a day on today and earlier days, and keeps a per-account marker so a finished import is
 * not repeated. seed() runs under a process-wide mutex on the IO dispatcher. It copies each asset
 * to a cache file, stores it through the image pipeline, creates the meal, fills in mood and
 * scene, then uploads it. The marker is written to SharedPreferences and mirrored in a StateFlow
 * only when every asset succeeded; otherwise a later call retries and skips slots that already
 * hold a meal.
 */
package com.solbevio.meallog.data.demo

import android.content.Context
import com.solbevio.meallog.core.image.ImagePipeline
import com.solbevio.meallog.data.sync.MealUploader
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.usecase.CaptureMeal
import com.solbevio.meallog.domain.usecase.ObserveDay
import com.solbevio.meallog.domain.usecase.UpdateMeal
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 演示数据种子。把 assets/demo/ 下的样片按「三餐 × 近几天」导入为餐食记录。
 *
 * 幂等:**按「账号」写标记,且按餐槽(日期+餐时刻)去重**。标记 key 含账号(游客单独一桶),
 * 每账号独立拿到自己的演示数据;槽级去重保证重跑只补缺、不重复堆餐。
 */
class DemoDataSeeder(
    private val context: Context,
    private val imagePipeline: ImagePipeline,
    private val captureMeal: CaptureMeal,
    private val updateMeal: UpdateMeal,
    private val mealUploader: MealUploader,
    private val observeDay: ObserveDay,
    /** 标记 key 分桶;null 或空白=游客 */
    private val accountKey: String? = null,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * For example, a null or blank accountKey gives "seeded_v1_guest", and "abc" gives
     * "seeded_v1_abc", so each account has its own marker.
     */
    private val markerKey = MARKER_PREFIX + (accountKey?.takeIf { it.isNotBlank() } ?: GUEST_KEY)

    // 内存态 StateFlow:SharedPreferences 不可观察,须用 StateFlow 让 UI 察觉标记变化。初值读 prefs,重启后仍保持。
    private val _seeded = MutableStateFlow(prefs.getBoolean(markerKey, false))
    val seeded: StateFlow<Boolean> = _seeded

    // 进程内互斥:串行化导入,挡住并发重复导入。
    private val gate = Mutex()

    /** 内存态:本账号是否已种。 */
    fun alreadySeeded(): Boolean = _seeded.value

    /**
     * 按「三餐 × 近几天」把 assets/demo 素材导入;返回本次新导入条数;已导过(本账号)返回 0。
     * 全程串行化。
     *
     * 幂等靠「按餐槽去重 + 本账号标记」,而非单一终态标记——避免把一次失败的部分导入永久当成成功而漏图;
     * 重复触发时重跑只补缺、不重复堆餐。本账号标记(seeded)只随「素材已全部覆盖成功」才写。
     */
    suspend fun seed(): Int = withContext(Dispatchers.IO) {
        // The flag is checked inside the lock, so a second caller that waited for the lock sees
        // the marker the first caller set and returns 0.
        gate.withLock {
            if (_seeded.value) return@withLock 0

            // The sorted order fixes which asset lands in which slot. A missing folder returns 0
            // without setting the marker, so later calls look again.
            val names = context.assets.list("demo")?.sorted().orEmpty()
            if (names.isEmpty()) return@withLock 0

            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val slotTimes = listOf(LocalTime.of(8, 12), LocalTime.of(12, 34), LocalTime.of(18, 46))
            // 早/午/晚各自的心情。
            val slotMoods = listOf(Mood.GOOD, Mood.GREAT, Mood.MEH)

            // 已存在的(日→餐时刻集合):按餐槽去重,避免部分导入后重跑把同一餐再导一遍。
            val existing = (0..2).associateWith { d ->
                val day = today.minusDays(d.toLong())
                // A day that fails to load counts as having no meals, so its slots are imported
                // rather than skipped.
                runCatching { observeDay(day).first() }.getOrDefault(emptyList())
                    .map { it.eatenAt }.toSet()
            }

            // 第 slot 张素材落在 slot/3 天前、第 slot%3 个餐时刻(早/午/晚)。
            var saved = 0
            var coverageOk = true
            for ((slot, name) in names.withIndex()) {
                // For example, slot 4 gives d = 1 and t = 1, which is yesterday at 12:34. Ten or
                // more assets reach four or more days back.
                val d = slot / 3
                val t = slot % 3
                val date = today.minusDays(d.toLong())
                val instant = date.atTime(slotTimes[t]).atZone(zone).toInstant()
                // Deduplication needs an exact instant match with an existing meal's eatenAt, so a
                // meal at another time in the same slot does not block the import.
                if (instant in (existing[d] ?: emptySet())) continue   // 该餐槽已存在,跳过
                // 素材先落成缓存临时文件再交给 storeFromFile。
                val tmp = File(context.cacheDir, "demo_$name")
                try {
                    context.assets.open("demo/$name").use { input ->
                        FileOutputStream(tmp).use { input.copyTo(it) }
                    }
                    val stored = imagePipeline.storeFromFile(tmp)
                    val meal = captureMeal(MealSource.GALLERY, instant, zone, listOf(stored))
                    // 补上心情与场景:晚餐定为「外卖」,早餐、午餐「在家」。
                    val scene = if (t == 2) Scene.TAKEOUT else Scene.HOME
                    // A null result skips the upload but still counts as saved.
                    val filled = updateMeal(meal.id) { it.copy(
                        mood = slotMoods[t],
                        detail = it.detail.copy(scene = scene),
                    ) }
                    // 直调 captureMeal/updateMeal 不经过上传入列,此处显式上传。
                    // runCatching 兜底:单条上传失败不中断演示导入。
                    filled?.let { runCatching { mealUploader.upload(it) } }
                    saved++
                } catch (_: Throwable) {
                    // Any failure before saved++ keeps the marker unset. Upload failures are
                    // caught above, so they never reach this block.
                    coverageOk = false
                    // 单张失败不中断;删临时源
                    runCatching { tmp.delete() }
                }
            }
            // 只有素材全部覆盖成功才标本账号已种;否则下次触发重跑,按餐槽去重只补失败的缺口。
            if (coverageOk) markSeeded()
            saved
        }
    }

    /** 本账号写标记 + 更新内存态。 */
    private fun markSeeded() {
        // commit() writes synchronously. This is acceptable here because the call already runs on
        // the IO dispatcher.
        prefs.edit().putBoolean(markerKey, true).commit()
        _seeded.value = true
    }

    private companion object {
        const val PREFS_NAME = "meallog_demo"
        /**
         * Changing this prefix orphans every stored marker, so all accounts would be seeded again.
         */
        const val MARKER_PREFIX = "seeded_v1_"
        const val GUEST_KEY = "guest"
    }
}
