/*
 * Sends a user's question to the coach chat endpoint as a JSON POST and turns the reply into an
 * AssistantAnswer. ask builds the request from three parts: the trimmed question, the nutrition
 * context and the recent chat turns. It authenticates with the token held in SessionStore. Only
 * today's day carries per-meal detail, while recent days send totals only. On the way back,
 * missing or blank reply fields fall back to defaults, so a sparse response still yields a usable
 * answer.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.core.ApiConfig
import com.solbevio.meallog.data.remote.HttpJson
import com.solbevio.meallog.data.session.SessionStore
import com.solbevio.meallog.domain.model.AssistantAnswer
import com.solbevio.meallog.domain.model.AssistantContext
import com.solbevio.meallog.domain.model.AssistantDay
import com.solbevio.meallog.domain.model.AssistantItem
import com.solbevio.meallog.domain.model.AssistantTurn
import com.solbevio.meallog.domain.repository.AssistantRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * 教练侧问答。鉴权用 SessionStore 里的 token。
 *
 * recent 故意不带每餐分项，只有 today 带 meals。
 */
class HttpAssistantRepository(private val store: SessionStore) : AssistantRepository {

    /**
     * Any exception becomes Result.failure, including the not-logged-in error and an HTTP failure
     * rethrown by getOrThrow.
     */
    override suspend fun ask(
        question: String,
        history: List<AssistantTurn>,
        context: AssistantContext,
    ): Result<AssistantAnswer> = runCatching {
        // A missing or blank token counts as not logged in and fails before any network call is
        // made.
        val token = store.current()?.token?.takeIf { it.isNotBlank() }
            ?: error("还没登录")

        val body = JSONObject().apply {
            // Long questions are cut to MAX_QUESTION_CHARS, so a 250-character question sends only
            // its first 200.
            put("question", question.take(MAX_QUESTION_CHARS))
            put("context", context.toJson())
            put("history", history.toJson())
        }
        // The read timeout is far longer than the connect timeout, allowing the server up to 150 s
        // to produce an answer.
        val json = HttpJson.post(
            path = coachUrl("/api/chat"),
            body = body,
            token = token,
            connectTimeoutMs = CONNECT_TIMEOUT_MS,
            readTimeoutMs = READ_TIMEOUT_MS,
        ).getOrThrow()
        json.toAnswer()
    }

    /**
     * kind defaults to "other", a blank headline becomes null, and a missing elapsedMs reads as 0.
     */
    private fun JSONObject.toAnswer() = AssistantAnswer(
        kind = optString("kind", "other"),
        headline = optString("headline").ifBlank { null },
        // body 为空时回退到 answer，两者都为空用固定提示
        body = optString("body").ifBlank { optString("answer").ifBlank { "这次没得出答案，再问一次试试。" } },
        tips = optJSONArray("tips").toStringList(limit = MAX_TIPS),
        items = optJSONArray("items").toItems(),
        elapsedMs = optLong("elapsedMs", 0L),
    )

    /**
     * Keeps trimmed non-empty strings in order up to limit; with limit 2, ["a", " ", "b", "c"]
     * yields ["a", "b"].
     */
    private fun JSONArray?.toStringList(limit: Int): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>(minOf(length(), limit))
        for (i in 0 until length()) {
            val s = optString(i).trim()
            if (s.isNotEmpty() && out.size < limit) out.add(s)
        }
        return out
    }

    /**
     * Entries that are not objects or have a blank label are skipped. kcalHigh falls back to
     * kcalLow, so {"label":"rice","kcalLow":200} gives 200 to 200.
     */
    private fun JSONArray?.toItems(): List<AssistantItem> {
        if (this == null) return emptyList()
        val out = ArrayList<AssistantItem>(length())
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            val label = o.optString("label").takeIf { it.isNotBlank() } ?: continue
            out.add(
                AssistantItem(
                    label = label,
                    kcalLow = o.optInt("kcalLow", 0),
                    kcalHigh = o.optInt("kcalHigh", o.optInt("kcalLow", 0)),
                    source = o.optString("source", "table"),
                ),
            )
        }
        return out
    }

    private fun AssistantContext.toJson(): JSONObject = JSONObject().apply {
        // Absent nickname and targets are sent as explicit JSON null rather than omitted.
        put("nickname", nickname ?: JSONObject.NULL)
        put(
            "targets",
            targets?.let {
                JSONObject().apply {
                    put("kcal", it.kcal)
                    put("protein", it.protein)
                    put("fat", it.fat)
                    put("carb", it.carb)
                }
            } ?: JSONObject.NULL,
        )
        put("today", today.toJson(withMealDetail = true))
        // Recent days are serialized without meals, keeping the request small.
        put("recent", JSONArray().apply { recent.forEach { put(it.toJson(withMealDetail = false)) } })
    }

    private fun AssistantDay.toJson(withMealDetail: Boolean): JSONObject = JSONObject().apply {
        put("date", date.toString())
        put("kcalLow", kcalLow)
        put("kcalHigh", kcalHigh)
        put("mealsWithoutNutrition", mealsWithoutNutrition)
        put("mealsCount", mealsCount)
        if (withMealDetail) {
            put(
                "meals",
                JSONArray().apply {
                    meals.forEach { m ->
                        put(
                            JSONObject().apply {
                                put("type", m.type)
                                put("time", m.time)
                                put("items", JSONArray(m.items))
                                // A meal with no energy estimate sends null for both bounds
                                // instead of 0.
                                put("kcalLow", m.kcalLow ?: JSONObject.NULL)
                                put("kcalHigh", m.kcalHigh ?: JSONObject.NULL)
                            },
                        )
                    }
                },
            )
        }
    }

    private fun List<AssistantTurn>.toJson(): JSONArray = JSONArray().apply {
        // Only the last MAX_HISTORY turns are sent. Each answer uses the body, else the error
        // text, else an empty string, each cut to 300 characters.
        takeLast(MAX_HISTORY).forEach { t ->
            put(
                JSONObject().apply {
                    put("q", t.question.take(MAX_HISTORY_CHARS))
                    put("a", (t.answer?.body ?: t.error ?: "").take(MAX_HISTORY_CHARS))
                },
            )
        }
    }

    /**
     * Trailing slashes on the base URL are stripped so the path's leading slash is not doubled.
     */
    private fun coachUrl(path: String): String = ApiConfig.baseUrl.trimEnd('/') + path

    private companion object {
        const val MAX_QUESTION_CHARS = 200
        const val MAX_HISTORY = 10
        const val MAX_HISTORY_CHARS = 300
        const val MAX_TIPS = 2
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 150_000
    }
}
