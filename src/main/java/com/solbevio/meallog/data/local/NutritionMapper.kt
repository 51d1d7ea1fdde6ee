/*
 * Converts between the stored NutritionEntity row and the MealNutrition domain model. On write,
 * each list (items, deltas, swaps, tips, unresolved) is packed into a JSON array string. On read,
 * jsonArrayOf turns blank or malformed text into null, and each parser then skips unusable entries
 * and fills defaults. Numbers go through numOf and optRange, which accept numbers, booleans,
 * numeric strings, arrays and low/high objects. Targets keep only their low bound on write and
 * come back as point ranges on read.
 */
package com.solbevio.meallog.data.local

import com.solbevio.meallog.domain.model.AdviceSwap
import com.solbevio.meallog.domain.model.CoachAdvice
import com.solbevio.meallog.domain.model.MealDelta
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Nutrients
import com.solbevio.meallog.domain.model.NutritionItem
import java.time.Instant
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Targets are stored as single values; each becomes a point range, or null if any is missing. */
private fun targetOrNull(entity: NutritionEntity): Nutrients? {
    // A stored kcal of 600 reads back as 600..600, the same shape toEntity produces by keeping
    // only the low bound.
    val k = entity.targetKcal ?: return null
    val p = entity.targetProtein ?: return null
    val f = entity.targetFat ?: return null
    val c = entity.targetCarb ?: return null
    return Nutrients(
        kcal = NutrientRange(k, k),
        protein = NutrientRange(p, p),
        fat = NutrientRange(f, f),
        carb = NutrientRange(c, c),
    )
}

/**
 * Each low/high column pair becomes a range. A blank or malformed JSON column parses to an empty
 * list rather than throwing. analyzedAt is read as epoch milliseconds.
 */
fun NutritionEntity.toDomain() = MealNutrition(
    key = key,
    isGroup = isGroup,
    dish = dish,
    confidence = confidence,
    total = Nutrients(
        kcal = NutrientRange(kcalLow, kcalHigh),
        protein = NutrientRange(proteinLow, proteinHigh),
        fat = NutrientRange(fatLow, fatHigh),
        carb = NutrientRange(carbLow, carbHigh),
    ),
    items = parseItems(itemsJson.jsonArrayOf()),
    unresolved = parseUnresolved(unresolvedJson.jsonArrayOf()),
    verdict = verdict,
    verdictLabel = verdictLabel,
    // A blank tone falls back to "ok".
    verdictTone = verdictTone.ifBlank { "ok" },
    deltas = parseDeltas(deltasJson.jsonArrayOf()),
    advice = CoachAdvice(
        summary = adviceSummary,
        tips = parseStringList(adviceTipsJson.jsonArrayOf()),
        swaps = parseSwaps(adviceSwapsJson.jsonArrayOf()),
    ),
    target = targetOrNull(this),
    count = count,
    analyzedAt = Instant.ofEpochMilli(analyzedAt),
)

/**
 * Every list is written as a JSON array string, so an empty list becomes "[]". All four target
 * columns are null when target is null. verdictTone is stored as given, and the blank fallback is
 * applied only when reading.
 */
fun MealNutrition.toEntity() = NutritionEntity(
    key = key,
    isGroup = isGroup,
    dish = dish,
    confidence = confidence,
    kcalLow = total.kcal.low,
    kcalHigh = total.kcal.high,
    proteinLow = total.protein.low,
    proteinHigh = total.protein.high,
    fatLow = total.fat.low,
    fatHigh = total.fat.high,
    carbLow = total.carb.low,
    carbHigh = total.carb.high,
    itemsJson = items.itemsJson(),
    unresolvedJson = unresolved.stringListJson(),
    verdict = verdict,
    verdictLabel = verdictLabel,
    verdictTone = verdictTone,
    deltasJson = deltas.deltasJson(),
    adviceSummary = advice.summary,
    adviceTipsJson = advice.tips.stringListJson(),
    adviceSwapsJson = advice.swaps.swapsJson(),
    targetKcal = target?.kcal?.low,
    targetProtein = target?.protein?.low,
    targetFat = target?.fat?.low,
    targetCarb = target?.carb?.low,
    count = count,
    analyzedAt = analyzedAt.toEpochMilli(),
)

/**
 * A null receiver, a missing key and JSON null all give "". Any non-string value uses its toString
 * text, so 12 becomes "12".
 */
fun JSONObject?.optText(name: String): String =
    when (val elem = this?.opt(name)) {
        null             -> ""
        JSONObject.NULL  -> ""
        is String        -> elem
        else             -> elem.toString()
    }

fun JSONObject?.optNum(name: String): Int? = this?.opt(name).numOf()

/**
 * Numbers round to the nearest integer, so 2.5 gives 3. Strings are trimmed first, so " 12.4 "
 * gives 12. Unparseable text and any other type, including JSONObject.NULL, give null.
 */
fun Any?.numOf(): Int? = when (this) {
    null           -> null
    is Number      -> toDouble().roundToInt()
    is Boolean     -> if (this) 1 else 0
    is String      -> trim().toDoubleOrNull()?.roundToInt()
    else           -> null
}

/**
 * Tolerant range read: the first of [names] holding a usable range wins; otherwise 0..0.
 */
fun JSONObject.optRange(vararg names: String): NutrientRange {
    // Names are tried in order. A key that is present but unusable, such as "abc", falls through
    // to the next name rather than ending the search.
    for (name in names) {
        rangeOf(opt(name))?.let { return it }
    }
    return NutrientRange(0, 0)
}

/**
 * A bare scalar becomes a point range, so 150 gives 150..150.
 */
private fun rangeOf(elem: Any?): NutrientRange? = when (elem) {
    null            -> null
    // [a, b]: a missing side takes the other; the pair is then sorted.
    is JSONArray    -> {
        // [null, 40] gives 40..40, and [300, 200] gives 200..300.
        val first = elem.opt(0).numOf()
        val second = elem.opt(1).numOf()
        val lo = first ?: second
        val hi = second ?: first
        if (lo != null && hi != null) ordered(lo, hi) else null
    }
    is JSONObject   -> {
        // Each side tries its aliases in order, and the first usable one wins. For example, {"lo":
        // 20, "max": 50} gives 20..50.
        val low = elem.opt("low").numOf() ?: elem.opt("lo").numOf() ?: elem.opt("min").numOf() ?: elem.opt("from").numOf()
        val high = elem.opt("high").numOf() ?: elem.opt("hi").numOf() ?: elem.opt("max").numOf() ?: elem.opt("to").numOf()
        val lo = low ?: high
        val hi = high ?: low
        if (lo != null && hi != null) ordered(lo, hi) else null
    }
    else            -> elem.numOf()?.let { ordered(it, it) }
}

/**
 * Keeps low <= high whatever order the inputs arrive in.
 */
private fun ordered(a: Int, b: Int): NutrientRange = NutrientRange(minOf(a, b), maxOf(a, b))

/**
 * Entries that are not objects are skipped. Missing text fields become "", and missing ranges
 * become 0..0.
 */
fun parseItems(array: JSONArray?): List<NutritionItem> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            add(
                NutritionItem(
                    name = o.optText("name"),
                    matchedAs = o.optText("matchedAs"),
                    cooking = o.optText("cooking"),
                    grams = o.optRange("grams"),
                    kcal = o.optRange("kcal"),
                    protein = o.optRange("protein"),
                    fat = o.optRange("fat"),
                    // Current key first, then the alternative keys.
                    carb = o.optRange("CHO", "carb", "carbs"),
                    tier = o.optText("tier"),
                    source = o.optText("source").ifBlank { "table" },
                ),
            )
        }
    }
}

/**
 * Entries with a blank or missing key are dropped. actual, target and pct default to 0 when absent
 * or non-numeric.
 */
fun parseDeltas(array: JSONArray?): List<MealDelta> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val key = o.optText("key")
            if (key.isBlank()) continue
            add(
                MealDelta(
                    key = key,
                    label = o.optText("label").ifBlank { key },
                    actual = o.optNum("actual") ?: 0,
                    target = o.optNum("target") ?: 0,
                    pct = o.optNum("pct") ?: 0,
                    level = o.optText("level").ifBlank { "ok" },
                ),
            )
        }
    }
}

/**
 * Non-object entries are skipped, and the rest are read field by field as text.
 */
fun parseSwaps(array: JSONArray?): List<AdviceSwap> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val to = o.optText("to")
            // A swap survives if either side has text. {"from": "rice", "to": ""} is kept, while
            // an entry with only "why" is dropped.
            if (to.isBlank() && o.optText("from").isBlank()) continue
            add(AdviceSwap(from = o.optText("from"), to = to, why = o.optText("why")))
        }
    }
}

/**
 * Non-string elements are kept as text, so 3 becomes "3". JSON null's text is "null", which the
 * check below drops.
 */
fun parseStringList(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            when (val elem = array.opt(i)) {
                null            -> Unit
                is String       -> elem.takeIf { it.isNotBlank() }?.let(::add)
                else            -> elem.toString().takeIf { it.isNotBlank() && it != "null" }?.let(::add)
            }
        }
    }
}

/**
 * For an object, name is preferred and reason is used only when name is blank.
 */
fun parseUnresolved(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            // Structured entries ({name, reason}) become a plain line; other kinds are skipped.
            when (val elem = array.opt(i)) {
                null            -> Unit
                is JSONObject   -> (elem.optText("name").ifBlank { elem.optText("reason") })
                    .takeIf { it.isNotBlank() }?.let(::add)
                is String       -> elem.takeIf { it.isNotBlank() }?.let(::add)
                else            -> Unit
            }
        }
    }
}

/**
 * Blank text, invalid JSON, or JSON that is not an array all give null, which the parsers treat as
 * an empty list.
 */
private fun String.jsonArrayOf(): JSONArray? =
    takeIf { it.isNotBlank() }?.let { raw -> runCatching { JSONArray(raw) }.getOrNull() }

/**
 * Always two elements, [low, high], which is the array form rangeOf reads back.
 */
private fun NutrientRange.toJson(): JSONArray = JSONArray().put(low).put(high)

/**
 * Field names mirror the keys parseItems reads, so a renamed key here must also be accepted there.
 */
private fun List<NutritionItem>.itemsJson(): String = JSONArray().also { out ->
    for (item in this) {
        out.put(
            JSONObject().apply {
                put("name", item.name)
                put("matchedAs", item.matchedAs)
                put("cooking", item.cooking)
                put("grams", item.grams.toJson())
                put("kcal", item.kcal.toJson())
                put("protein", item.protein.toJson())
                put("fat", item.fat.toJson())
                // Current key; the reader also accepts "carb"/"carbs".
                put("CHO", item.carb.toJson())
                put("tier", item.tier)
                put("source", item.source)
            },
        )
    }
}.toString()

/**
 * An entry written with a blank key is dropped when read back by parseDeltas.
 */
private fun List<MealDelta>.deltasJson(): String = JSONArray().also { out ->
    for (delta in this) {
        out.put(
            JSONObject().apply {
                put("key", delta.key)
                put("label", delta.label)
                put("actual", delta.actual)
                put("target", delta.target)
                put("pct", delta.pct)
                put("level", delta.level)
            },
        )
    }
}.toString()

/**
 * A swap with both from and to blank is written here but skipped by parseSwaps.
 */
private fun List<AdviceSwap>.swapsJson(): String = JSONArray().also { out ->
    for (swap in this) {
        out.put(
            JSONObject().apply {
                put("from", swap.from)
                put("to", swap.to)
                put("why", swap.why)
            },
        )
    }
}.toString()

/**
 * Blank strings are written here but dropped by parseStringList and parseUnresolved on read.
 */
private fun List<String>.stringListJson(): String = JSONArray().also { out ->
    for (s in this) out.put(s)
}.toString()
