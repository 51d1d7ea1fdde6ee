/*
 * Sends the signed-in user's coach requests over HTTP and turns the agent's loosely shaped JSON
 * replies into domain models. Every public call runs inside runCatching, builds a JSONObject
 * payload or query that carries the pid from the session, and sends it with the session token, so
 * a missing login or a network error comes back as a failed Result. Calls that wait on model
 * output use the long read timeout, while person, config, recommend and profile-save calls use the
 * short one. The parse functions share one pattern: skip entries without a key, try alternate
 * field names in a fixed order, and default absent numbers to zero.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.core.image.ImagePipeline
import com.solbevio.meallog.data.local.optNum
import com.solbevio.meallog.data.local.optRange
import com.solbevio.meallog.data.local.optText
import com.solbevio.meallog.data.local.parseDeltas
import com.solbevio.meallog.data.local.parseItems
import com.solbevio.meallog.data.local.parseStringList
import com.solbevio.meallog.data.local.parseSwaps
import com.solbevio.meallog.data.local.parseUnresolved
import com.solbevio.meallog.core.ApiConfig
import com.solbevio.meallog.data.remote.HttpJson
import com.solbevio.meallog.data.session.SessionStore
import com.solbevio.meallog.domain.model.CoachAdvice
import com.solbevio.meallog.domain.model.CoachField
import com.solbevio.meallog.domain.model.CoachPerson
import com.solbevio.meallog.domain.model.CoachQuestion
import com.solbevio.meallog.domain.model.CoachReview
import com.solbevio.meallog.domain.model.CoachTargets
import com.solbevio.meallog.domain.model.ComboItem
import com.solbevio.meallog.domain.model.ComboRec
import com.solbevio.meallog.domain.model.DayStat
import com.solbevio.meallog.domain.model.FieldOption
import com.solbevio.meallog.domain.model.FoodGroupRec
import com.solbevio.meallog.domain.model.FoodRec
import com.solbevio.meallog.domain.model.InterviewTurn
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealTarget
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Nutrients
import com.solbevio.meallog.domain.model.Recommendations
import com.solbevio.meallog.domain.repository.CoachRepository
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 调教 agent 的 HTTP 数据层：每个请求都带上当前用户的 pid 与登录 token。
 */
class HttpCoachRepository(
    private val store: SessionStore,
    private val imagePipeline: ImagePipeline,
) : CoachRepository {

    // ---- identity ----

    /**
     * 当前用户的 pid（= 账号 id）；未登录时抛 IllegalStateException。
     */
    private fun pid(): String =
        store.current()?.account?.id?.takeIf { it.isNotBlank() } ?: error("还没登录")

    /**
     * Read on every access, so a change to ApiConfig.baseUrl applies to the next request; trailing
     * slashes are stripped because every path is appended as "$coach/api/...", and a base ending
     * in "/" would otherwise give a double slash.
     */
    private val coach: String get() = ApiConfig.baseUrl.trimEnd('/')

    /**
     * Applies the same blank check as pid(): no session or a blank token raises
     * IllegalStateException, which the caller's runCatching turns into a failed Result before any
     * request is sent.
     */
    private fun requireToken(): String = store.current()?.token?.takeIf { it.isNotBlank() } ?: error("还没登录")

    /**
     * getOrThrow rethrows the HttpJson failure so it reaches the public method's runCatching
     * instead of being returned as a nested Result.
     */
    private suspend fun getJson(path: String): JSONObject =
        HttpJson.get(path, token = requireToken(), connectTimeoutMs = CONNECT_TIMEOUT_MS, readTimeoutMs = FAST_READ_TIMEOUT_MS).getOrThrow()

    /**
     * Defaults to the fast read timeout; interview, answers and review pass MODEL_READ_TIMEOUT_MS
     * because they wait for model output.
     */
    private suspend fun postJson(path: String, body: JSONObject, readTimeoutMs: Int = FAST_READ_TIMEOUT_MS): JSONObject =
        HttpJson.post(path, body, token = requireToken(), connectTimeoutMs = CONNECT_TIMEOUT_MS, readTimeoutMs = readTimeoutMs).getOrThrow()

    /**
     * In the code shown, only saveProfile uses this, with the default fast read timeout.
     */
    private suspend fun putJson(path: String, body: JSONObject, readTimeoutMs: Int = FAST_READ_TIMEOUT_MS): JSONObject =
        HttpJson.put(path, body, token = requireToken(), connectTimeoutMs = CONNECT_TIMEOUT_MS, readTimeoutMs = readTimeoutMs).getOrThrow()

    // ---- people & config ----

    override suspend fun me(): Result<CoachPerson> = runCatching {
        // A failure loading the person fails the whole call, unlike the config fetch below, whose
        // errors are swallowed.
        val person = getJson("$coach/api/person?pid=${pid()}")
        // /api/config 提供表单字段 schema；取不到不阻断人物加载。
        runCatching {
            // Config is merged into the person JSON before parsing, so parsePerson reads "fields"
            // and "model" from the top level of raw.
            val cfg = getJson("$coach/api/config")
            cfg.optJSONArray("fields")?.let { person.put("fields", it) }
            // The has check keeps the person response's own model when config has none; when
            // config does have one, it overwrites the person's value.
            if (cfg.has("model")) person.put("model", cfg.optString("model"))
        }
        parsePerson(person)
    }

    override suspend fun saveProfile(name: String?, profileJson: String): Result<CoachPerson> = runCatching {
        // The name is sent trimmed and only when it is non-blank; the profile is sent only when
        // profileJson parses as a JSON object, so blank or malformed profile text is dropped
        // without failing the save.
        val payload = JSONObject().apply {
            put("pid", pid())
            if (!name.isNullOrBlank()) put("name", name.trim())
            parseObject(profileJson)?.let { put("profile", it) }
        }
        // The reply is parsed like me(), but without config merged in, so fields come only from
        // what the PUT response itself contains.
        parsePerson(putJson("$coach/api/person", payload))
    }

    // ---- interview ----

    override suspend fun interview(): Result<InterviewTurn> = runCatching {
        val payload = JSONObject().apply { put("pid", pid()) }
        // The first turn is requested with only the pid; the agent decides which questions to ask.
        parseInterview(postJson("$coach/api/interview", payload, MODEL_READ_TIMEOUT_MS))
    }

    override suspend fun answerInterview(answers: List<Pair<String, String>>): Result<InterviewTurn> = runCatching {
        val arr = JSONArray()
        // Each answer becomes {field, value}, with looseValue giving the value a JSON type; for
        // example ("age", "30") is sent as the number 30, not the string "30".
        for ((key, raw) in answers) {
            arr.put(
                JSONObject().apply {
                    put("field", key)
                    put("value", looseValue(raw))
                },
            )
        }
        val payload = JSONObject().apply {
            put("pid", pid())
            put("answers", arr)
        }
        val resp = postJson("$coach/api/interview/answers", payload, MODEL_READ_TIMEOUT_MS)
        // 有下一问时返回 next（同 interview 形）；没有 next 时给 done 终态。
        resp.optJSONObject("next")?.let(::parseInterview) ?: InterviewTurn(done = true)
    }

    // ---- recommendations ----

    override suspend fun recommendations(): Result<Recommendations> = runCatching {
        // Each part of the reply is parsed on its own, so an absent "groups", "combos" or
        // "warnings" array gives an empty list rather than an error.
        val r = getJson("$coach/api/recommend?pid=${pid()}")
        Recommendations(
            groups = parseFoodGroups(r.optJSONArray("groups")),
            combos = parseCombos(r.optJSONArray("combos")),
            warnings = parseStringList(r.optJSONArray("warnings")),
        )
    }

    // ---- meal & nutrition records ----

    override suspend fun analyzeMeal(meal: Meal): Result<MealNutrition> = runCatching {
        // The token is checked before the images are read, so a logged-out user fails before any
        // disk work.
        val token = requireToken()
        val images = imageDataUrls(meal)
        // A meal fails here, and no request is sent, when it has no attachment path or when
        // readBase64 returns null for every chosen path.
        if (images.isEmpty()) error(NO_PHOTO)

        val payload = JSONObject().apply {
            put("pid", pid())
            put("refId", meal.id)
            put("images", JSONArray().apply { images.forEach { put(it) } })
            put("mealType", agentMealType(meal.type))
            // eatenAt is sent in the device's default zone with an explicit offset, and the
            // calendar day is sent separately from meal.localDate.
            put("at", meal.eatenAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            put("date", meal.localDate.toString())
            // Note is always present in the payload, as an empty string when the meal has none.
            put("note", meal.detail.note.orEmpty())
        }
        // 照片以 base64 发给 agent 分析，读超时放宽。
        val resp = HttpJson.post(
            "$coach/api/log",
            payload,
            token = token,
            connectTimeoutMs = CONNECT_TIMEOUT_MS,
            readTimeoutMs = MODEL_READ_TIMEOUT_MS,
        ).getOrThrow()
        // Only an explicit "ok": false is rejected; a reply without an "ok" key passes and goes on
        // to parsing.
        ensureOk(resp)
        // Both shapes are accepted: the result can be wrapped in "log" or sit at the top level.
        // Either way the key is forced to meal.id.
        val nutrition = resp.optJSONObject("log")?.let { parseMealNutrition(it, meal.id, isGroup = false, fallbackCount = 1) }
            ?: parseMealNutrition(resp, meal.id, isGroup = false, fallbackCount = 1)
        // Even after a successful HTTP call, a result with no verdict and no positive kcal upper
        // bound is treated as a failed analysis.
        ensureUsable(nutrition)
        nutrition
    }

    /**
     * Only the meal ids go to the server, no images, so the group result is built from meals the
     * agent has already logged.
     */
    override suspend fun analyzeMealGroup(date: LocalDate, type: MealType, meals: List<Meal>): Result<MealNutrition> = runCatching {
        val token = requireToken()
        val payload = JSONObject().apply {
            put("pid", pid())
            put("date", date.toString())
            put("mealType", agentMealType(type))
            put("refIds", JSONArray().apply { meals.forEach { put(it.id) } })
        }
        val resp = HttpJson.post(
            "$coach/api/group",
            payload,
            token = token,
            connectTimeoutMs = CONNECT_TIMEOUT_MS,
            readTimeoutMs = MODEL_READ_TIMEOUT_MS,
        ).getOrThrow()
        ensureOk(resp)
        // The fallback key is built from the ISO date and the enum name, for example ending in
        // ":LUNCH" for MealType.LUNCH; fallbackCount is at least 1, so an empty meal list still
        // reports a count of 1.
        val nutrition = resp.optJSONObject("group")?.let {
            parseMealNutrition(
                obj = it,
                fallbackKey = "group:${date}:${type.name}",
                isGroup = true,
                fallbackCount = meals.size.coerceAtLeast(1),
            )
        } ?: parseMealNutrition(resp, "group:${date}:${type.name}", isGroup = true, fallbackCount = meals.size.coerceAtLeast(1))
        ensureUsable(nutrition)
        nutrition
    }

    // ---- review ----

    override suspend fun review(days: Int): Result<CoachReview> = runCatching {
        val payload = JSONObject().apply {
            put("pid", pid())
            put("days", days)
        }
        // fallbackDays keeps the requested window when the reply has no "days" value.
        parseReview(postJson("$coach/api/review", payload, MODEL_READ_TIMEOUT_MS), fallbackDays = days)
    }

    override suspend fun forgetMeal(mealId: String): Result<Unit> = runCatching {
        // Both query values are URL-encoded; the response body is ignored, so success means only
        // that the request did not throw.
        HttpJson.delete("$coach/api/log?pid=${enc(pid())}&refId=${enc(mealId)}", null, token = requireToken()).getOrThrow()
        Unit
    }

    // ---- helpers ----

    /** 取这一餐的图（最多 [MAX_IMAGES] 张）：本地文件读成 JPEG base64 data URL。 */
    private suspend fun imageDataUrls(meal: Meal): List<String> = meal.attachments
        .sortedWith(AttachmentOrderIndexComparator())
        .mapNotNull { it.localPath ?: it.thumbLocalPath }
        .take(MAX_IMAGES)
        .mapNotNull { path ->
            imagePipeline.readBase64(path)?.let { "data:image/jpeg;base64,$it" }
        }

    // ---------------- parsing ----------------

    private fun parsePerson(raw: JSONObject): CoachPerson {
        // Replies may be flat or nested under "person"; for each value the top-level entry wins
        // and the nested one is the fallback.
        val person = raw.optJSONObject("person")
        val profile = raw.optJSONObject("profile") ?: person?.optJSONObject("profile")
        val fields = parseFields(raw.optJSONArray("fields"))
        // Fields are parsed first so that bare string keys in "missing" can be resolved to their
        // full definitions.
        val missing = parseMissing(raw.optJSONArray("missing") ?: person?.optJSONArray("missing"), fields)
        return CoachPerson(
            personId = raw.optText("personId").ifBlank { person?.optText("id").orEmpty() },
            name = raw.optText("name").ifBlank { person?.optText("name").orEmpty() },
            profileJson = profile?.toString().orEmpty(),
            targets = parseTargets(raw.optJSONObject("targets") ?: person?.optJSONObject("targets")),
            missing = missing,
            fields = fields,
            model = raw.optText("model"),
        )
    }

    /**
     * Object entries are parsed in full; string entries are looked up in fields, and an unknown
     * key becomes a placeholder with label = key, empty type and required = true. Blank strings
     * and other types are skipped. distinctBy keeps the first of any duplicates, so ["age", "age"]
     * yields one field.
     */
    private fun parseMissing(arr: JSONArray?, fields: List<CoachField>): List<CoachField> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val item = arr.opt(i)
                val field = when (item) {
                    is JSONObject -> parseField(item)
                    is String -> item.takeIf { it.isNotBlank() }?.let { key ->
                        fields.firstOrNull { it.key == key } ?: CoachField(key = key, label = key, type = "", required = true)
                    }
                    else -> null
                }
                if (field != null) add(field)
            }
        }.distinctBy { it.key }

    /**
     * Entries that are not objects, or whose key is blank, are skipped rather than failing the
     * parse.
     */
    private fun parseFields(arr: JSONArray?): List<CoachField> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let(::parseField)?.let(::add)
            }
        }

    /**
     * Defaults: label falls back to key, type to "string", required to false; a blank unit becomes
     * null, and a min or max that is absent or non-numeric becomes null.
     */
    private fun parseField(o: JSONObject): CoachField? {
        val key = o.optText("key")
        if (key.isBlank()) return null
        return CoachField(
            key = key,
            label = o.optText("label").ifBlank { key },
            type = o.optText("type").ifBlank { "string" },
            required = o.optBoolean("required", false),
            unit = o.optText("unit").takeIf { it.isNotBlank() },
            min = o.optDoubleOrNull("min"),
            max = o.optDoubleOrNull("max"),
            options = parseOptions(o.optJSONArray("options")),
        )
    }

    private fun parseOptions(arr: JSONArray?): List<FieldOption> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The short names "l" and "v" are tried before "label" and "value".
                val label = o.optText("l").ifBlank { o.optText("label") }
                // JSON null becomes "", and any other value is stringified, so {"v": 1} gives "1"
                // and {"v": "male"} gives "male"; a blank label then falls back to that string.
                val value = when {
                    o.has("v") -> o.opt("v")
                    o.has("value") -> o.opt("value")
                    else -> null
                }?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
                add(FieldOption(label = label.ifBlank { value }, valueJson = value))
            }
        }

    /**
     * A null object gives the default CoachTargets(); carb prefers "CHO" over "carb", and the goal
     * and activity labels fall back to "basis".goal and "basis".activity.
     */
    private fun parseTargets(o: JSONObject?): CoachTargets {
        if (o == null) return CoachTargets()
        return CoachTargets(
            kcal = o.optNum("kcal") ?: 0,
            protein = o.optNum("protein") ?: 0,
            fat = o.optNum("fat") ?: 0,
            carb = o.optNum("CHO") ?: o.optNum("carb") ?: 0,
            bmr = o.optNum("bmr") ?: 0,
            tdee = o.optNum("tdee") ?: 0,
            meals = parseMealTargets(o.optJSONArray("meals")),
            goalLabel = o.optText("goalLabel").ifBlank { o.optJSONObject("basis")?.optText("goal").orEmpty() },
            activityLabel = o.optText("activityLabel").ifBlank { o.optJSONObject("basis")?.optText("activity").orEmpty() },
            floored = o.optBoolean("floored", false),
        )
    }

    /**
     * Meal targets without a type are skipped; label falls back to type, and carb prefers "CHO" as
     * in parseTargets.
     */
    private fun parseMealTargets(arr: JSONArray?): List<MealTarget> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val type = o.optText("type")
                if (type.isBlank()) continue
                add(
                    MealTarget(
                        type = type,
                        label = o.optText("label").ifBlank { type },
                        kcal = o.optNum("kcal") ?: 0,
                        protein = o.optNum("protein") ?: 0,
                        fat = o.optNum("fat") ?: 0,
                        carb = o.optNum("CHO") ?: o.optNum("carb") ?: 0,
                    ),
                )
            }
        }

    /**
     * Serves both the opening turn and each "next" object from answerInterview; done defaults to
     * false when absent.
     */
    private fun parseInterview(o: JSONObject): InterviewTurn =
        InterviewTurn(
            done = o.optBoolean("done", false),
            questions = parseQuestions(o.optJSONArray("questions")),
            missing = parseStringList(o.optJSONArray("missing")),
        )

    /**
     * Questions without a field key are skipped; the text prefers "q" over "question", and
     * fieldLabel falls back to the key.
     */
    private fun parseQuestions(arr: JSONArray?): List<CoachQuestion> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val key = o.optText("field")
                if (key.isBlank()) continue
                add(
                    CoachQuestion(
                        field = key,
                        fieldLabel = o.optText("fieldLabel").ifBlank { key },
                        q = o.optText("q").ifBlank { o.optText("question") },
                        why = o.optText("why"),
                        options = parseOptions(o.optJSONArray("options")),
                    ),
                )
            }
        }

    private fun parseMealNutrition(
        obj: JSONObject,
        fallbackKey: String,
        isGroup: Boolean,
        fallbackCount: Int,
    ): MealNutrition {
        // Any of these four objects may be null. total and advice still yield zeroed or empty
        // values, and compare yields the defaults shown below, but target stays null when absent.
        val total = obj.optJSONObject("total")
        val compare = obj.optJSONObject("compare")
        val target = obj.optJSONObject("target")
        val advice = obj.optJSONObject("advice")
        // key is always the caller's key, never a server id. verdict falls back to
        // compare.verdict, and tone falls back to "ok".
        return MealNutrition(
            key = fallbackKey,
            isGroup = isGroup,
            dish = obj.optText("dish"),
            confidence = obj.optText("confidence"),
            total = Nutrients(
                kcal = total.rangeOrZero("kcal"),
                protein = total.rangeOrZero("protein"),
                fat = total.rangeOrZero("fat"),
                carb = total.rangeOrZero("CHO", "carb", "carbs"),
            ),
            items = parseItems(obj.optJSONArray("breakdown")),
            unresolved = parseUnresolved(obj.optJSONArray("unresolved")),
            verdict = obj.optText("verdict").ifBlank { compare.optText("verdict") },
            verdictLabel = compare.optText("verdictLabel"),
            verdictTone = compare.optText("tone").ifBlank { "ok" },
            deltas = parseDeltas(compare?.optJSONArray("deltas")),
            advice = CoachAdvice(
                summary = advice.optText("summary"),
                tips = parseStringList(advice?.optJSONArray("tips")),
                swaps = parseSwaps(advice?.optJSONArray("swaps")),
            ),
            target = target?.let {
                Nutrients(
                    kcal = it.rangeOrZero("kcal"),
                    protein = it.rangeOrZero("protein"),
                    fat = it.rangeOrZero("fat"),
                    carb = it.rangeOrZero("CHO", "carb", "carbs"),
                )
            },
            count = obj.optNum("count") ?: fallbackCount,
            analyzedAt = parseInstant(obj.optText("createdAt")) ?: Instant.now(),
        )
    }

    /**
     * Groups without a key are skipped; label falls back to key.
     */
    private fun parseFoodGroups(arr: JSONArray?): List<FoodGroupRec> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val key = o.optText("key")
                if (key.isBlank()) continue
                add(
                    FoodGroupRec(
                        key = key,
                        label = o.optText("label").ifBlank { key },
                        items = parseFoodRecs(o.optJSONArray("items")),
                    ),
                )
            }
        }

    /**
     * Food entries are kept even without a name; an absent "serving" or "per100" object gives
     * zeros, and carb per 100 prefers "CHO" over "carb".
     */
    private fun parseFoodRecs(arr: JSONArray?): List<FoodRec> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val per100 = o.optJSONObject("per100")
                val serving = o.optJSONObject("serving")
                add(
                    FoodRec(
                        name = o.optText("name"),
                        matchedAs = o.optText("matchedAs"),
                        note = o.optText("note"),
                        grams = o.optNum("grams") ?: 0,
                        servingKcal = serving.optNum("kcal") ?: 0,
                        servingProtein = serving.optDoubleOrNull("protein") ?: 0.0,
                        per100Kcal = per100.optNum("kcal") ?: 0,
                        per100Protein = per100.optDoubleOrNull("protein") ?: 0.0,
                        per100Fat = per100.optDoubleOrNull("fat") ?: 0.0,
                        per100Carb = per100.optDoubleOrNull("CHO") ?: per100.optDoubleOrNull("carb") ?: 0.0,
                    ),
                )
            }
        }

    /**
     * Combos without an id are skipped; "target" becomes targetKcal, and an absent "total" gives
     * zero kcal and protein ranges.
     */
    private fun parseCombos(arr: JSONArray?): List<ComboRec> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optText("id")
                if (id.isBlank()) continue
                val total = o.optJSONObject("total")
                add(
                    ComboRec(
                        id = id,
                        mealType = o.optText("meal"),
                        mealLabel = o.optText("mealLabel"),
                        title = o.optText("title"),
                        tag = o.optText("tag"),
                        targetKcal = o.optNum("target") ?: 0,
                        delta = o.optNum("delta") ?: 0,
                        items = parseComboItems(o.optJSONArray("items")),
                        kcal = total.rangeOrZero("kcal"),
                        protein = total.rangeOrZero("protein"),
                    ),
                )
            }
        }

    /**
     * Items without a name are skipped; kcal and protein each keep only the mid of their range,
     * with protein converted to Double.
     */
    private fun parseComboItems(arr: JSONArray?): List<ComboItem> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optText("name")
                if (name.isBlank()) continue
                add(
                    ComboItem(
                        name = name,
                        matchedAs = o.optText("matchedAs"),
                        grams = o.optNum("grams") ?: 0,
                        cooking = o.optText("cooking"),
                        kcal = o.optRange("kcal").mid,
                        protein = o.optRange("protein").mid.toDouble(),
                    ),
                )
            }
        }

    /**
     * When the reply has no "empty" flag, it is derived from the meal count: meals 0 with no
     * "empty" gives empty = true.
     */
    private fun parseReview(o: JSONObject, fallbackDays: Int): CoachReview {
        val narrative = o.optJSONObject("narrative")
        val meals = o.optNum("meals") ?: 0
        // Narrative fields become empty when "narrative" is absent, and a blank message becomes
        // null.
        return CoachReview(
            days = o.optNum("days") ?: fallbackDays,
            empty = o.optBoolean("empty", meals == 0),
            meals = meals,
            loggedDays = o.optNum("loggedDays") ?: 0,
            avgDayKcal = o.optNum("avgDayKcal") ?: 0,
            targetKcal = o.optNum("targetKcal") ?: 0,
            avgDayProtein = o.optNum("avgDayProtein") ?: 0,
            targetProtein = o.optNum("targetProtein") ?: 0,
            onTrackRate = o.optNum("onTrackRate") ?: 0,
            lowProteinMeals = o.optNum("lowProteinMeals") ?: 0,
            highFatMeals = o.optNum("highFatMeals") ?: 0,
            lowVegMeals = o.optNum("lowVegMeals") ?: 0,
            friedMeals = o.optNum("friedMeals") ?: 0,
            perDay = parseDayStats(o.optJSONArray("perDay")),
            headline = narrative?.optText("headline").orEmpty(),
            positive = parseStringList(narrative?.optJSONArray("positive")),
            issues = parseStringList(narrative?.optJSONArray("issues")),
            nextAction = narrative?.optText("nextAction").orEmpty(),
            message = o.optText("message").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Days without a date string are skipped; each day's numbers default to 0.
     */
    private fun parseDayStats(arr: JSONArray?): List<DayStat> =
        buildList {
            if (arr == null) return@buildList
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val date = o.optText("date")
                if (date.isBlank()) continue
                add(DayStat(date = date, kcal = o.optNum("kcal") ?: 0, meals = o.optNum("meals") ?: 0, protein = o.optNum("protein") ?: 0))
            }
        }

    /**
     * Returns null for a null object, an absent key, a JSON null, or a value optDouble cannot read
     * (which gives NaN), so callers can supply their own default.
     */
    private fun JSONObject?.optDoubleOrNull(name: String): Double? =
        if (this != null && has(name) && !isNull(name)) optDouble(name, Double.NaN).takeIf { !it.isNaN() } else null

    /**
     * A null object gives a 0..0 range; the names are handed to optRange in the order given, such
     * as "CHO", "carb", "carbs".
     */
    private fun JSONObject?.rangeOrZero(vararg names: String): NutrientRange =
        this?.optRange(*names) ?: NutrientRange(0, 0)

    /**
     * Never throws: blank or malformed text gives null.
     */
    private fun parseObject(raw: String): JSONObject? =
        if (raw.isBlank()) null else runCatching { JSONObject(raw) }.getOrNull()

    /**
     * Blank input, or a string Instant.parse rejects, gives null, which the caller replaces with
     * the current time.
     */
    private fun parseInstant(raw: String): Instant? = raw.takeIf { it.isNotBlank() }?.let {
        runCatching { Instant.parse(it) }.getOrNull()
    }

    /**
     * The message falls back from "error" to "reason" to a generic text, and it is raised with
     * error(), so the public method reports it as a failed Result.
     */
    private fun ensureOk(resp: JSONObject) {
        if (resp.has("ok") && resp.optBoolean("ok", true).not()) {
            val msg = resp.optText("error").ifBlank { resp.optText("reason") }.ifBlank { "教练这一餐没算出来" }
            error(msg)
        }
    }

    private fun ensureUsable(nutrition: MealNutrition) {
        // Both checks must fail: verdict "" with kcal high 0 is rejected, while a verdict with
        // zero kcal, or kcal with no verdict, passes.
        if (nutrition.verdict.isBlank() && nutrition.total.kcal.high <= 0) {
            error("教练这一餐没算出来（返回为空）")
        }
    }

    /**
     * Turns typed text into a JSON value for the answer payload.
     */
    private fun looseValue(raw: String): Any {
        val trimmed = raw.trim()
        return when {
            // "[1,2]" becomes a JSONArray; text that fails to tokenize, such as "{x", falls back
            // to the original untrimmed string.
            trimmed.startsWith("[") || trimmed.startsWith("{") -> {
                runCatching { JSONTokener(trimmed).nextValue() }.getOrDefault(raw)
            }
            // A quoted string such as "\"42\"" has its quotes removed and stays the string 42, so
            // quoting keeps numeric text from becoming a number.
            trimmed.length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ->
                trimmed.substring(1, trimmed.length - 1)
            // Boolean words match in any case, so "TRUE" gives true; this check runs before the
            // number checks.
            trimmed.equals("true", ignoreCase = true) -> true
            trimmed.equals("false", ignoreCase = true) -> false
            // Whole numbers are tried before decimals, so "30" becomes a Long and "1.5" a Double;
            // anything else is returned as the original untrimmed text.
            trimmed.toLongOrNull() != null -> trimmed.toLong()
            trimmed.toDoubleOrNull() != null -> trimmed.toDouble()
            else -> raw
        }
    }

    /**
     * The when is exhaustive over MealType and used as an expression, so adding a meal type fails
     * to compile until a wire name is added here.
     */
    private fun agentMealType(type: MealType): String =
        when (type) {
            MealType.BREAKFAST -> "breakfast"
            MealType.LUNCH -> "lunch"
            MealType.SNACK -> "snack"
            MealType.DINNER -> "dinner"
            MealType.LATE_NIGHT -> "late_night"
        }

    /**
     * Form encoding, so a space is sent as "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        // 调模型的请求（interview/log/group/review）读超时 120s，快路径（get/put/recommend）20s。
        const val CONNECT_TIMEOUT_MS = 15_000
        // Used by person, config, recommend and profile-save calls, which do not wait on the
        // model.
        const val FAST_READ_TIMEOUT_MS = 20_000
        const val MODEL_READ_TIMEOUT_MS = 120_000
        // 每餐最多送几张图。
        const val MAX_IMAGES = 3
        // Raised by analyzeMeal when no image could be prepared, before any request is sent.
        const val NO_PHOTO = "这一餐没有照片"
    }
}
