/*
 * Builds short rule-based insights for meals without calling any model, returning a MealInsight
 * for one meal, for all meals of one meal type on a date, or for a whole day. Each analysis counts
 * or checks fields on the meals, adds fixed sentences and tags to lists, and joins the sentences
 * into the body. Times are shown in the system default zone, ids come from idGenerator and
 * createdAt from clock. Group insights are keyed by groupKey, so a group result can be matched to
 * its date and meal type.
 */
package com.solbevio.meallog.domain.ai

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.core.IdGenerator
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Scene
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class MockMealAnalyst(
    private val clock: Clock,
    private val idGenerator: IdGenerator,
) : MealAnalyst {

    /**
     * 24-hour hour:minute pattern used for both titles and body text; a DateTimeFormatter is
     * immutable, so one instance serves every call.
     */
    private val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    override suspend fun analyzeMeal(meal: Meal): MealInsight {
        // Converts the stored instant to the device's default zone, so the shown time and the
        // breakfast hour check change with that zone.
        val time = meal.eatenAt.atZone(ZoneId.systemDefault()).format(timeFormat)
        val reasons = mutableListOf<String>()
        val tags = mutableListOf<String>()

        // Each check below adds its sentence independently, and the order of the checks sets the
        // order of sentences in the body.
        if (!meal.hasPhoto) {
            reasons += "这顿没拍照，先记下来了。有图更容易看出吃了什么。"
            tags += "无图"
        }
        when (meal.type) {
            MealType.LATE_NIGHT -> {
                reasons += "夜宵时间（${time}）。偶尔一次没事，连着几天就值得注意了。"
                tags += "夜宵"
            }
            MealType.BREAKFAST -> {
                val hour = meal.eatenAt.atZone(ZoneId.systemDefault()).hour
                // A breakfast at 10:15 local time gets the late-breakfast note, while one at 09:59
                // does not.
                if (hour >= 10) {
                    reasons += "早饭拖到 ${time} 才吃，身体这半天是空转的。"
                    tags += "晚早餐"
                }
            }
            else -> Unit
        }
        when (meal.mood) {
            Mood.STUFFED -> {
                reasons += "标了「吃撑了」。下一顿可以轻一点。"
                tags += "吃撑"
            }
            Mood.NO_APPETITE -> {
                reasons += "标了「没胃口」。连着几顿都这样，可能得看看是不是睡不够。"
                tags += "没胃口"
            }
            Mood.GREAT -> {
                reasons += "吃得挺好的。这种日子值得记住。"
                tags += "吃得好"
            }
            else -> Unit
        }
        if (meal.detail.scene == Scene.TAKEOUT) {
            reasons += "又是外卖。这周超 5 次的话，我可以帮你排个简单的做饭计划。"
            tags += "外卖"
        }
        // The fallback sentence adds no tag, so a meal that hits no rule gets an empty tag list.
        if (reasons.isEmpty()) {
            reasons += "记下了。等你多记几天，我再给点像样的建议。"
        }

        return MealInsight(
            id = idGenerator.newId(),
            mealId = meal.id,
            title = "${meal.type.label} · $time",
            body = reasons.joinToString(" "),
            score = null,
            tags = tags,
            createdAt = clock.now(),
        )
    }

    override suspend fun analyzeMealGroup(
        date: LocalDate,
        type: MealType,
        meals: List<Meal>,
    ): MealInsight? {
        // An empty group yields no insight rather than an empty one.
        if (meals.isEmpty()) return null
        val zone = ZoneId.systemDefault()
        val sorted = meals.sortedBy { it.eatenAt }
        val first = sorted.first().eatenAt.atZone(zone).format(timeFormat)
        val last = sorted.last().eatenAt.atZone(zone).format(timeFormat)
        // Counts attachments, not meals: two meals with 3 and 0 attachments give a photoCount of
        // 3.
        val photoCount = meals.sumOf { it.attachments.size }
        val takeoutCount = meals.count { it.detail.scene == Scene.TAKEOUT }
        val stuffedCount = meals.count { it.mood == Mood.STUFFED }

        val reasons = mutableListOf<String>()
        val tags = mutableListOf<String>()

        if (meals.size == 1) {
            val photoSummary = if (photoCount > 0) "${photoCount} 张照片" else "没拍照"
            reasons += "这一餐记了 1 次（$first），$photoSummary。"
        } else {
            reasons += "这一餐一共吃了 ${meals.size} 次，从 $first 到 $last，${photoCount} 张照片。"
            tags += "${meals.size} 次"
            // Integer division truncates, so a span of 2h59m gives 2 and no long-span note, while
            // exactly 3h triggers it.
            val spanHours = (sorted.last().eatenAt.epochSecond - sorted.first().eatenAt.epochSecond) / 3600
            if (spanHours >= 3) {
                reasons += "跨度 ${spanHours} 小时，中间如果隔了挺久，下次可以拆到加餐里单独记。"
                tags += "跨度长"
            }
        }
        if (takeoutCount > 0) {
            reasons += "其中 ${takeoutCount} 次是外卖。"
            tags += "外卖 ${takeoutCount} 次"
        }
        if (stuffedCount > 0) {
            reasons += "有 ${stuffedCount} 次标了吃撑，说明这一餐量偏大了。"
            tags += "吃撑"
        }
        // Checks attachments directly, whereas analyzeMeal and analyzeDay read hasPhoto.
        if (meals.all { it.attachments.isEmpty() }) {
            reasons += "全都没拍照，之后想回看这餐吃了什么会有点难。"
        }

        return MealInsight(
            id = idGenerator.newId(),
            mealId = groupKey(date, type),
            title = "今天的${type.label}",
            body = reasons.joinToString(" "),
            score = null,
            tags = tags,
            createdAt = clock.now(),
        )
    }

    override suspend fun analyzeDay(date: LocalDate, meals: List<Meal>): MealInsight? {
        if (meals.isEmpty()) return null
        // Counts meals that have a photo, not the number of attachments.
        val photoCount = meals.count { it.hasPhoto }
        val takeoutCount = meals.count { it.detail.scene == Scene.TAKEOUT }
        val lateNightCount = meals.count { it.type == MealType.LATE_NIGHT }
        val byType = meals.groupBy { it.type }
        val body = buildString {
            append("这天记了 ${meals.size} 顿，覆盖 ${byType.size} 个餐次")
            if (photoCount > 0) append("，其中 ${photoCount} 顿有图")
            append("。")
            // Only meal types logged more than once get their own sentence
            for ((type, list) in byType) {
                if (list.size > 1) append("${type.label}记了 ${list.size} 次。")
            }
            // Takeout is only mentioned from two meals up, while a single late-night meal is
            // already reported.
            if (takeoutCount > 1) append("外卖 ${takeoutCount} 次。")
            if (lateNightCount > 0) append("夜宵 ${lateNightCount} 次。")
        }
        return MealInsight(
            id = idGenerator.newId(),
            mealId = null,
            title = "日报",
            body = body,
            score = null,
            tags = emptyList(),
            createdAt = clock.now(),
        )
    }

    companion object {
        /**
         * LocalDate prints as ISO yyyy-MM-dd and name gives the enum constant, so a breakfast
         * group reads like "group:<ISO date>:BREAKFAST".
         */
        fun groupKey(date: LocalDate, type: MealType): String = "group:$date:${type.name}"
    }
}
