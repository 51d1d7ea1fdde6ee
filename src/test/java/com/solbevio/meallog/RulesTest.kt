/*
 * Checks pure rules with plain JUnit and no Android runner. The first test covers meal-type time
 * windows; the second covers tolerant readers for stored nutrition JSON and the round trip between
 * domain rows and entities. The third covers per-meal coach targets with a late-night fallback,
 * and the last covers the summary AssistantContextBuilder gives the assistant. That last test
 * builds its repositories on `unused`, a reflection Proxy whose every method throws, and overrides
 * only the few members the builder may call. Any other call made by the builder fails the test
 * with that method's name.
 */
package com.solbevio.meallog

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.data.assistant.AssistantContextBuilder
import com.solbevio.meallog.data.local.NutritionEntity
import com.solbevio.meallog.data.local.optRange
import com.solbevio.meallog.data.local.optText
import com.solbevio.meallog.data.local.parseDeltas
import com.solbevio.meallog.data.local.parseItems
import com.solbevio.meallog.data.local.parseStringList
import com.solbevio.meallog.data.local.parseUnresolved
import com.solbevio.meallog.data.local.toDomain
import com.solbevio.meallog.data.local.toEntity
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.CoachPerson
import com.solbevio.meallog.domain.model.CoachTargets
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealTarget
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.MealType.BREAKFAST
import com.solbevio.meallog.domain.model.MealType.DINNER
import com.solbevio.meallog.domain.model.MealType.LATE_NIGHT
import com.solbevio.meallog.domain.model.MealType.LUNCH
import com.solbevio.meallog.domain.model.MealType.SNACK
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Nutrients
import com.solbevio.meallog.domain.model.NutritionItem
import com.solbevio.meallog.domain.model.Visibility
import com.solbevio.meallog.domain.policy.MealTypeResolver
import com.solbevio.meallog.domain.policy.MealWindows
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.domain.repository.MealRepository
import com.solbevio.meallog.domain.repository.NutritionRepository
import java.lang.reflect.Proxy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the screens rest on, as plain JUnit. */
class RulesTest {

    /**
     * Expected window starts: 05:00 breakfast, 10:30 lunch, 17:00 dinner and 21:30 late night,
     * which then runs past midnight until 04:59. With the snack enabled, 14:30 to 16:59 becomes
     * SNACK. resolveAt converts to the given zone first: 00:00 UTC is 08:00 in Shanghai, so
     * breakfast there and late night in UTC.
     */
    @Test
    fun mealTypeWindows() {
        val plain = MealTypeResolver()
        val times = listOf("04:59", "05:00", "10:29", "10:30", "14:30", "16:59", "17:00", "21:29", "21:30", "23:59")
        assertEquals(
            listOf(LATE_NIGHT, BREAKFAST, BREAKFAST, LUNCH, LUNCH, LUNCH, DINNER, DINNER, LATE_NIGHT, LATE_NIGHT),
            times.map { plain.resolve(LocalTime.parse(it)) },
        )
        val withSnack = MealTypeResolver(MealWindows(snackEnabled = true))
        assertEquals(listOf(LUNCH, SNACK, SNACK, DINNER), listOf("14:29", "14:30", "16:59", "17:00").map { withSnack.resolve(LocalTime.parse(it)) })
        assertEquals(BREAKFAST, plain.resolveAt(Instant.parse("2024-01-01T00:00:00Z"), ZoneId.of("Asia/Shanghai")))
        assertEquals(LATE_NIGHT, plain.resolveAt(Instant.parse("2024-01-01T00:00:00Z"), ZoneId.of("UTC")))
        // defaultTimeFor returns the start of each window, e.g. 21:30 for late night and 14:30 for
        // snack.
        assertEquals(LocalTime.of(21, 30), plain.defaultTimeFor(LATE_NIGHT))
        assertEquals(LocalTime.of(14, 30), plain.defaultTimeFor(SNACK))
        // Enabling the snack switches the visible type list from MealType.defaultOrder to
        // withSnackOrder.
        assertEquals(MealType.defaultOrder, plain.visibleTypes())
        assertEquals(MealType.withSnackOrder, withSnack.visibleTypes())
    }

    /**
     * optRange must cope with many shapes. A two-number array is ordered low to high, so [300,200]
     * gives 200..300. An array with one null uses the other number for both ends. An object is
     * read from min or low and from hi, and a lone low gives 7..7. A plain number, or a numeric
     * string after trimming, gives one value for both ends. Fractions are rounded, so 12.6 gives
     * 13 and "7.4" gives 7.
     */
    @Test
    fun nutritionJsonIsReadTolerantly() {
        val o = JSONObject(
            """{"arr":[300,200],"half":[null,250],"dead":[null,null],"obj":{"min":10,"hi":20},"lowOnly":{"low":7},
               "num":450,"str":" 7.4 ","frac":12.6,"bad":"n/a","nul":null,"t":true}""",
        )
        assertEquals(NutrientRange(200, 300), o.optRange("arr"))
        assertEquals(NutrientRange(250, 250), o.optRange("half"))
        assertEquals(NutrientRange(10, 20), o.optRange("obj"))
        assertEquals(NutrientRange(7, 7), o.optRange("lowOnly"))
        assertEquals(NutrientRange(450, 450), o.optRange("num"))
        assertEquals(NutrientRange(7, 7), o.optRange("str"))
        assertEquals(NutrientRange(13, 13), o.optRange("frac"))
        // With several keys, the first usable one wins: "dead", "bad" and "missing" are skipped,
        // so "num" gives 450. When none is usable the result is 0..0, not null.
        assertEquals(NutrientRange(450, 450), o.optRange("dead", "bad", "missing", "num"))
        assertEquals(NutrientRange(0, 0), o.optRange("dead", "bad", "nul", "missing"))
        // optText returns "" for a JSON null or a missing key, and the number's text for a number.
        assertEquals("", o.optText("nul"))
        assertEquals("", o.optText("missing"))
        assertEquals("450", o.optText("num"))

        // The bare 1 in the array is dropped, leaving two items. The first item has no source
        // field and reads as "table"; its missing grams read as 0..0 and its string kcal "300" as
        // 300..300. The second item, with source "model", is marked estimated.
        val items = parseItems(JSONArray("""[1,{"name":"饭","carb":[40,50],"kcal":"300"},{"CHO":5,"source":"model"}]"""))
        assertEquals(2, items.size)
        assertEquals(NutrientRange(40, 50), items[0].carb)
        assertEquals(NutrientRange(300, 300), items[0].kcal)
        assertEquals("table", items[0].source)
        assertEquals(NutrientRange(0, 0), items[0].grams)
        assertEquals(true, items[1].isEstimated)
        // A delta without "key" is dropped. Without a label the key is used as the label, the
        // string "105.5" rounds to 106, and a missing level reads as "ok".
        val deltas = parseDeltas(JSONArray("""[{"label":"没键"},{"key":"kcal","pct":"105.5"}]"""))
        assertEquals(listOf("kcal"), deltas.map { it.label })
        assertEquals(106, deltas[0].pct)
        assertEquals("ok", deltas[0].level)
        // Empty strings and nulls are dropped and numbers kept as text.
        assertEquals(listOf("a", "3"), parseStringList(JSONArray("""["a","",null,3]""")))
        // Each entry yields its name, or its reason when it has no name; empty objects, numbers
        // and empty strings yield nothing.
        assertEquals(listOf("汤", "看不清"), parseUnresolved(JSONArray("""[{"name":"汤"},{"reason":"看不清"},{},2,""]""")))

        // A stored row: bad JSON columns read as empty, a partial target as none, a blank tone as ok.
        val row = MealNutrition(
            key = "m1", total = Nutrients(r(1, 2), r(3, 4), r(5, 6), r(7, 8)), verdict = "ok",
            items = listOf(NutritionItem("饭", "rice", "蒸", r(100, 120), r(1, 2), r(3, 4), r(5, 6), r(7, 8), source = "model")),
            target = Nutrients(r(500, 500), r(30, 30), r(20, 20), r(60, 60)), analyzedAt = Instant.ofEpochMilli(1000),
        ).toEntity()
        // Converting entity to domain and back must reproduce the same entity.
        assertEquals(row.toDomain().toEntity(), row)
        assertEquals(r(7, 8), row.toDomain().items.single().carb)
        // Unparseable or empty JSON columns read as empty lists; one null target column drops the
        // whole target to null; a blank verdict tone reads as "ok".
        val broken = row.copy(itemsJson = "{oops", adviceTipsJson = "", deltasJson = "[", targetFat = null, verdictTone = " ").toDomain()
        assertEquals(emptyList<NutritionItem>(), broken.items)
        assertEquals(emptyList<String>(), broken.advice.tips)
        assertNull(broken.target)
        assertEquals("ok", broken.verdictTone)
    }

    /**
     * Targets are found by each MealTarget's type string. With no "late_night" entry, LATE_NIGHT
     * falls back to the snack target (200). An own late-night entry wins (150), and with neither,
     * or for a type absent from the list such as LUNCH, the result is null. A CoachTargets with
     * only protein set is not ready, while one with kcal 2000 and meals is.
     */
    @Test
    fun coachTargetsPerMealWithLateNightFallback() {
        val meals = listOf(MealTarget("breakfast", "早餐", 500, 30, 15, 60), MealTarget("snack", "加餐", 200, 10, 5, 25))
        val t = CoachTargets(kcal = 2000, meals = meals)
        assertEquals(500, t.targetFor(BREAKFAST)?.kcal)
        assertEquals(200, t.targetFor(SNACK)?.kcal)
        assertEquals(200, t.targetFor(LATE_NIGHT)?.kcal)
        assertNull(t.targetFor(LUNCH))
        val own = t.copy(meals = meals + MealTarget("late_night", "夜宵", 150, 8, 4, 18))
        assertEquals(150, own.targetFor(LATE_NIGHT)?.kcal)
        assertNull(CoachTargets(meals = meals.take(1)).targetFor(LATE_NIGHT))
        assertEquals(false, CoachTargets(protein = 100).isReady)
        assertEquals(true, t.isReady)
    }

    @Test
    fun assistantContextSumsTodayAndRecentDays() = runBlocking {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.of(2024, 5, 10)
        val noon = today.atTime(12, 0).atZone(zone).toInstant()
        // 13 meals today, handed over newest first; only the earliest one has an estimate.
        val todayMeals = (0 until 13).map { meal("t$it", today, noon.plusSeconds(60L * it), listOf("标签$it")) }.reversed()
        val yesterday = today.minusDays(1)
        val estimates = mapOf(
            "t0" to MealNutrition("t0", total = Nutrients(r(300, 400), r(0, 0), r(0, 0), r(0, 0)),
                items = listOf(NutritionItem("米饭", "", "", r(0, 0), r(0, 0), r(0, 0), r(0, 0), r(0, 0)), NutritionItem(" ", "", "", r(0, 0), r(0, 0), r(0, 0), r(0, 0), r(0, 0)))),
            "y0" to MealNutrition("y0", total = Nutrients(r(100, 150), r(0, 0), r(0, 0), r(0, 0))),
        )
        // Today and yesterday return fixed lists; every other date gets a flow that throws on
        // collection. Those days must still appear in `recent` with zero meals rather than fail
        // the build.
        val meals = object : MealRepository by unused() {
            override fun observeDay(date: LocalDate): Flow<List<Meal>> = when (date) {
                today -> flowOf(todayMeals)
                yesterday -> flowOf(listOf(meal("y0", date, noon.minusSeconds(86_400), emptyList()), meal("y1", date, noon, emptyList())))
                else -> flow { error("read failed") }
            }
        }
        // The same estimates map is returned for every date, so each day finds its own meals'
        // estimates by meal id: t0 today, y0 yesterday.
        val nutrition = object : NutritionRepository by unused() {
            override fun observeByDate(date: LocalDate) = flowOf(estimates)
        }
        // A failing coach call must leave `targets` null instead of failing the whole context.
        val failingCoach = object : CoachRepository by unused() {
            override suspend fun me(): Result<CoachPerson> = Result.failure(IllegalStateException("down"))
        }
        val clock = object : Clock { override fun now(): Instant = noon }
        val ctx = AssistantContextBuilder(meals, nutrition, failingCoach, clock) { Account("a", "h", "小明") }.build()

        assertEquals("小明", ctx.nickname)
        assertNull(ctx.targets)
        with(ctx.today) {
            assertEquals(today, date)
            assertEquals(13, mealsCount)
            // Of 13 meals only t0 has an estimate, so 12 lack one and the kcal range is t0's
            // 300..400. The list holds 12 meals, oldest first: t0 at 12:00 shows its item names
            // with the blank one dropped, and t1 at 12:01 has no estimate, so it shows its AI
            // label and a null kcal.
            assertEquals(12, mealsWithoutNutrition)
            assertEquals(300 to 400, kcalLow to kcalHigh)
            assertEquals(12, this.meals.size)
            assertEquals(AssistantMealView("午餐", "12:00", listOf("米饭"), 300), this.meals[0].view())
            assertEquals(AssistantMealView("午餐", "12:01", listOf("标签1"), null), this.meals[1].view())
        }
        // `recent` holds the three days before today, newest first.
        assertEquals(listOf(yesterday, today.minusDays(2), today.minusDays(3)), ctx.recent.map { it.date })
        with(ctx.recent[0]) {
            // Yesterday has 2 meals, one without an estimate, and kcal 100..150 from y0; its meal
            // list is empty, as recent days carry totals only.
            assertEquals(listOf(2, 1, 100, 150, 0), listOf(mealsCount, mealsWithoutNutrition, kcalLow, kcalHigh, this.meals.size))
        }
        assertEquals(0, ctx.recent[1].mealsCount)
    }

    /**
     * A projection of the fields under test, so each meal can be compared with one data-class
     * equality.
     */
    private data class AssistantMealView(val type: String, val time: String, val items: List<String>, val kcalLow: Int?)

    private fun com.solbevio.meallog.domain.model.AssistantMeal.view() = AssistantMealView(type, time, items, kcalLow)

    private fun r(low: Int, high: Int) = NutrientRange(low, high)

    /**
     * A manual, private lunch with no attachments; `labels` becomes its AI labels, which the
     * assistant shows when a meal has no estimate.
     */
    private fun meal(id: String, date: LocalDate, at: Instant, labels: List<String>) = Meal(
        id = id, ownerId = "a", type = LUNCH, eatenAt = at, localDate = date, tzOffsetMinutes = 0,
        source = MealSource.MANUAL, visibility = Visibility.PRIVATE, mood = null, detail = MealDetail(),
        attachments = emptyList(), aiLabels = labels,
    )

    /** An interface whose unused members fail if called. */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw UnsupportedOperationException(m.name) } as T
}
