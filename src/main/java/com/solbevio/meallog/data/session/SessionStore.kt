/*
 * Keeps every signed-in account with its token as a JSON array in private preferences, along with
 * the id of the current account, and mirrors the current session in a StateFlow. Each write uses
 * commit, so preferences are updated synchronously before the flow value changes. The account list
 * is re-read and re-parsed on every call.
 */
package com.solbevio.meallog.data.session

import android.content.Context
import android.content.SharedPreferences
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地多账号会话管理：保存全部登录过的账号（各自 token），记录当前账号。
 * 切换账号 = 把当前账号换成另一个已保存的。
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("meallog_session_v2", Context.MODE_PRIVATE)
    /**
     * Must come after prefs, because property initializers run in order and loadCurrent reads
     * prefs.
     */
    private val _session = MutableStateFlow(loadCurrent())
    val session: StateFlow<Session?> = _session

    fun current(): Session? = _session.value
    fun currentAccountId(): String? = _session.value?.account?.id
    fun saved(): List<Session> = parseAccounts()

    fun save(session: Session) {
        // Removes any entry with the same id, so logging in again replaces that token instead of
        // adding a duplicate. The session is then appended last.
        val others = parseAccounts().filter { it.account.id != session.account.id }
        writeAccounts(others + session)
        prefs.edit().putString(KEY_CURRENT, session.account.id).commit()
        _session.value = session
    }

    fun switchTo(accountId: String): Boolean {
        // An unknown id returns false and leaves the current account and flow unchanged.
        val target = parseAccounts().firstOrNull { it.account.id == accountId } ?: return false
        prefs.edit().putString(KEY_CURRENT, accountId).commit()
        _session.value = target
        return true
    }

    fun logout() {
        // An empty id marks no current account, which loadCurrent treats as blank. Saved accounts
        // stay available for switchTo.
        prefs.edit().putString(KEY_CURRENT, "").commit()
        _session.value = null
    }

    /** 彻底忘记某个账号；若是当前账号则一并退出 */
    fun forget(accountId: String) {
        writeAccounts(parseAccounts().filter { it.account.id != accountId })
        // Checks the stored id, not the flow value, before clearing the current account.
        if (prefs.getString(KEY_CURRENT, "") == accountId) {
            prefs.edit().putString(KEY_CURRENT, "").commit()
            _session.value = null
        }
    }

    private fun loadCurrent(): Session? {
        val id = prefs.getString(KEY_CURRENT, "") ?: ""
        if (id.isBlank()) return null
        return parseAccounts().firstOrNull { it.account.id == id }
    }

    private fun parseAccounts(): List<Session> {
        // A missing key gives an empty list. Malformed JSON is caught by runCatching and also
        // yields an empty list.
        val raw = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val token = o.optString("token")
                val id = o.optString("id")
                // optString returns "" for absent keys, so entries without a token or id are
                // skipped.
                if (token.isBlank() || id.isBlank()) return@mapNotNull null
                Session(token, Account(id, o.optString("handle"), o.optString("nickname")))
            }
        }.getOrDefault(emptyList())
    }

    private fun writeAccounts(accounts: List<Session>) {
        val arr = JSONArray()
        accounts.forEach { s ->
            arr.put(
                JSONObject()
                    .put("token", s.token)
                    .put("id", s.account.id)
                    .put("handle", s.account.handle)
                    .put("nickname", s.account.nickname),
            )
        }
        prefs.edit().putString(KEY_ACCOUNTS, arr.toString()).commit()
    }

    companion object {
        private const val KEY_ACCOUNTS = "accounts"  // JSON 数组
        private const val KEY_CURRENT = "current_account_id"
    }
}
