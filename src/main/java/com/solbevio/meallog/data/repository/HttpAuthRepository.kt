/*
 * Implements the account, friend, feed and comment operations as JSON calls over HTTP. Register
 * and login post to auth endpoints, turn the returned token and user metadata into a Session, and
 * save it in SessionStore. The other network calls first read the current token, post to an rpc
 * endpoint and map the returned JSON array into domain models. The session flow, saved accounts,
 * switching and logout all come straight from the store. Each network method runs inside
 * runCatching, so any failure comes back as a failed Result, and some failures get their server
 * message text swapped for a user-facing one.
 */
package com.solbevio.meallog.data.repository

import com.solbevio.meallog.core.ApiConfig
import com.solbevio.meallog.data.remote.HttpJson
import com.solbevio.meallog.data.session.SessionStore
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.FeedItem
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.RemoteComment
import com.solbevio.meallog.domain.model.Session
import com.solbevio.meallog.domain.model.Visibility
import com.solbevio.meallog.domain.repository.AuthRepository
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate

class HttpAuthRepository(private val store: SessionStore) : AuthRepository {

    /**
     * This is the store's own flow, so save, switchTo and logout on the store are what change it.
     */
    override val session: StateFlow<Session?> = store.session
    override fun savedAccounts(): List<Session> = store.saved()

    override suspend fun register(handle: String, password: String, nickname: String): Result<Session> =
        runCatching {
            // Register and login both trim and lowercase the handle before building the email, so
            // " Alice" and "alice" reach the same account.
            val h = handle.trim().lowercase()
            val body = JSONObject().apply {
                put("email", ApiConfig.emailOf(h))
                put("password", password)
                put("data", JSONObject().apply {
                    put("handle", h)
                    put("nickname", nickname.trim().ifBlank { h })
                })
            }
            // getOrThrow rethrows a request failure here. The recoverCatching block below matches
            // its message text and turns "already registered" or "Password should be" into user
            // messages, and any other error passes through unchanged.
            val json = HttpJson.post("/auth/v1/signup", body).getOrThrow()
            // A signup that returns no access_token gives no usable session, so it fails here. Its
            // message matches neither pattern below, so it reaches the caller as it is.
            if (json.optString("access_token").isBlank()) {
                error("注册成功，但账号需要邮箱确认才能登录")
            }
            // The session is saved only after parsing succeeds, so a malformed response leaves the
            // store untouched.
            parseSession(json, fallbackHandle = h, fallbackNickname = nickname.trim()).also { store.save(it) }
        }.recoverCatching { e ->
            when {
                (e.message ?: "").contains("already registered", ignoreCase = true) -> error("这个 ID 已经有人用了")
                (e.message ?: "").contains("Password should be", ignoreCase = true) -> error("密码至少 6 位")
                else -> throw e
            }
        }

    override suspend fun login(handle: String, password: String): Result<Session> =
        runCatching {
            val h = handle.trim().lowercase()
            val body = JSONObject().apply {
                put("email", ApiConfig.emailOf(h))
                put("password", password)
            }
            // Only an "Invalid login credentials" message is rewritten, and every other failure is
            // rethrown.
            val json = HttpJson.post("/auth/v1/token?grant_type=password", body).getOrThrow()
            // The empty fallback nickname makes parseSession use the handle when the metadata has
            // no nickname.
            parseSession(json, fallbackHandle = h, fallbackNickname = "").also { store.save(it) }
        }.recoverCatching { e ->
            when {
                (e.message ?: "").contains("Invalid login credentials", ignoreCase = true) -> error("ID 或密码不对")
                else -> throw e
            }
        }

    /**
     * These only change local store state and make no network call.
     */
    override fun switchTo(accountId: String) = store.switchTo(accountId)
    override fun logout() = store.logout()

    override suspend fun searchUsers(query: String): Result<List<Account>> = runCatching {
        val token = requireToken()
        val body = JSONObject().apply { put("p_q", query.trim()) }
        val json = HttpJson.postArray("/rest/v1/rpc/search_users", body, token = token).getOrThrow()
        buildList {
            for (i in 0 until json.length()) {
                // Entries that are not objects are skipped, and missing fields become empty
                // strings through optString.
                val o = json.optJSONObject(i) ?: continue
                add(Account(id = o.optString("id"), handle = o.optString("handle"), nickname = o.optString("nickname")))
            }
        }
    }

    override suspend fun addFriend(handle: String): Result<Unit> = runCatching {
        val token = requireToken()
        val body = JSONObject().apply {
            put("p_handle", handle.trim())
            // Each friend added from here is requested with the OPEN view level.
            put("p_view_level", "OPEN")
        }
        HttpJson.post("/rest/v1/rpc/add_friend_by_handle", body, token = token).getOrThrow()
        // The response body is ignored, so success only means the request did not fail.
        Unit
    }

    override suspend fun remoteFriends(): Result<List<Friend>> = runCatching {
        val token = requireToken()
        val body = JSONObject()
        val json = HttpJson.postArray("/rest/v1/rpc/my_friends", body, token = token).getOrThrow()
        buildList {
            for (i in 0 until json.length()) {
                val o = json.optJSONObject(i) ?: continue
                // An unknown or absent view_level becomes VAGUE. Today's count is not in
                // this response and is always reported as 0.
                add(
                    Friend(
                        id = o.optString("id"),
                        handle = o.optString("handle"),
                        nickname = o.optString("nickname"),
                        viewLevel = runCatching { Visibility.valueOf(o.optString("view_level")) }
                            .getOrDefault(Visibility.VAGUE),
                        todayCount = 0,
                    )
                )
            }
        }
    }

    override suspend fun feed(date: LocalDate): Result<List<FeedItem>> = runCatching {
        val token = requireToken()
        // LocalDate.toString gives the ISO form, for example 2-digit month and day joined by
        // hyphens after the year.
        val body = JSONObject().apply { put("p_date", date.toString()) }
        val json = HttpJson.postArray("/rest/v1/rpc/feed", body, token = token).getOrThrow()
        buildList {
            for (i in 0 until json.length()) {
                // Each field has a fallback. An unknown type becomes LUNCH, and a missing eaten_at
                // reads as 0, which is Instant.EPOCH. For mood and photo_url, blank and the
                // literal text "null" (what optString returns for a JSON null) both mean absent. A
                // mood that names no enum value becomes null, and clear defaults to false.
                val o = json.optJSONObject(i) ?: continue
                add(
                    FeedItem(
                        mealId = o.optString("meal_id"),
                        handle = o.optString("handle"),
                        nickname = o.optString("nickname"),
                        type = runCatching { MealType.valueOf(o.optString("type")) }.getOrDefault(MealType.LUNCH),
                        eatenAt = Instant.ofEpochMilli(o.optLong("eaten_at")),
                        mood = o.optString("mood").takeIf { it.isNotBlank() && it != "null" }
                            ?.let { runCatching { Mood.valueOf(it) }.getOrNull() },
                        photoUrl = o.optString("photo_url").takeIf { it.isNotBlank() && it != "null" },
                        clear = o.optBoolean("clear", false),
                    )
                )
            }
        }
    }

    override suspend fun postComment(mealId: String, kind: CommentKind, text: String): Result<Unit> =
        runCatching {
            val token = requireToken()
            val body = JSONObject().apply {
                put("p_meal_id", mealId)
                // The kind is sent by its enum constant name.
                put("p_kind", kind.name)
                put("p_text", text)
            }
            // Failures whose message contains "not_friend" or "meal_not_found" are rewritten
            // below, and all others are rethrown.
            HttpJson.post("/rest/v1/rpc/post_comment", body, token = token).getOrThrow()
            Unit
        }.recoverCatching { e ->
            when {
                "not_friend" in (e.message ?: "") -> error("你们还不是好友，不能评论")
                "meal_not_found" in (e.message ?: "") -> error("这一餐已经不存在了")
                else -> throw e
            }
        }

    override suspend fun receivedComments(date: LocalDate): Result<List<RemoteComment>> = runCatching {
        val token = requireToken()
        val body = JSONObject().apply { put("p_date", date.toString()) }
        val json = HttpJson.postArray("/rest/v1/rpc/received_comments", body, token = token).getOrThrow()
        buildList {
            for (i in 0 until json.length()) {
                // An unknown kind becomes ENCOURAGE, and a created_at that Instant.parse rejects
                // becomes Instant.EPOCH, so one bad row does not fail the whole list.
                val o = json.optJSONObject(i) ?: continue
                add(RemoteComment(
                    id = o.optString("id"),
                    mealId = o.optString("meal_id"),
                    fromHandle = o.optString("from_handle"),
                    fromNickname = o.optString("from_nickname"),
                    kind = runCatching { CommentKind.valueOf(o.optString("kind")) }.getOrDefault(CommentKind.ENCOURAGE),
                    text = o.optString("text"),
                    createdAt = runCatching { Instant.parse(o.optString("created_at")) }.getOrDefault(Instant.EPOCH),
                ))
            }
        }
    }

    /**
     * Called first in every authenticated method. With no current session it throws inside
     * runCatching, so the method fails before any request is sent.
     */
    private fun requireToken(): String = store.current()?.token ?: error("还没登录")

    /**
     * access_token, user and user.id are required, and getString or getJSONObject throw if any is
     * missing, which fails the Result. The handle comes from the metadata, else the fallback. The
     * nickname tries the metadata, then the fallback, then the handle. For example, a login whose
     * metadata has a blank nickname passes "" as the fallback and ends with nickname equal to the
     * handle.
     */
    private fun parseSession(json: JSONObject, fallbackHandle: String, fallbackNickname: String): Session {
        val token = json.getString("access_token")
        val user = json.getJSONObject("user")
        val meta = user.optJSONObject("user_metadata") ?: JSONObject()
        val handle = meta.optString("handle").ifBlank { fallbackHandle }
        val nickname = meta.optString("nickname").ifBlank { fallbackNickname.ifBlank { handle } }
        val account = Account(id = user.getString("id"), handle = handle, nickname = nickname)
        return Session(token = token, account = account)
    }
}
