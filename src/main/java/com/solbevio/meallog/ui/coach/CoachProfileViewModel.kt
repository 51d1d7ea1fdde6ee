/*
 * Holds the state for a coach profile screen. It loads the profile from the coach repository and
 * runs rounds of interview questions whose single-choice answers are submitted back. It also lets
 * the user edit fields as a draft, which is merged with the saved profile and written back whole.
 * Each action runs in viewModelScope and reports through StateFlows: loading covers load and ask,
 * saving covers submit and save, and failures become text in error. Field values travel as JSON
 * text keyed by field key, and a successful load or save clears the draft and bumps dataVersion.
 */
package com.solbevio.meallog.ui.coach

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CoachField
import com.solbevio.meallog.domain.model.CoachPerson
import com.solbevio.meallog.domain.model.CoachQuestion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 私人教练：拉档案、问问题、把答案写回、手动改参数。
 */
class CoachProfileViewModel(private val app: AppContainer) : ViewModel() {

    /** 自增，档案一换就动。 */
    var dataVersion by mutableStateOf(0); private set

    private val _person = MutableStateFlow<CoachPerson?>(null)
    val person: StateFlow<CoachPerson?> = _person

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** 保存/提交时单独的忙态，不和全页加载互相盖。 */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** 本轮追问。 */
    private val _questions = MutableStateFlow<List<CoachQuestion>>(emptyList())
    val questions: StateFlow<List<CoachQuestion>> = _questions

    /** 本轮选择题答案：field -> valueJson。 */
    private val _choices = MutableStateFlow<Map<String, String>>(emptyMap())
    val choices: StateFlow<Map<String, String>> = _choices

    /** 手动编辑草稿：field -> valueJson 字符串。与已保存 profileJson 合并后整档回写。 */
    private val _draft = MutableStateFlow<Map<String, String>>(emptyMap())
    val draft: StateFlow<Map<String, String>> = _draft

    /** 操作结果提示。 */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * The profile is fetched as soon as the view model is created.
     */
    init { load() }

    /** 拉档案。 */
    fun load() {
        viewModelScope.launch {
            // Set before the try, so the finally clears it even if me() throws.
            _loading.value = true
            try {
                _error.value = null
                app.coachRepository.me()
                    .onSuccess {
                        _person.value = it
                        // 档案换了，草稿失效
                        _draft.value = emptyMap()
                        dataVersion++
                    }
                    .onFailure { _error.value = friendly(it) }
            } finally {
                _loading.value = false
            }
        }
    }

    /** 问下一轮问题。 */
    fun askQuestions() {
        // Returns silently while a load or another ask is running. The saving flag is not checked
        // here.
        if (_loading.value) return
        viewModelScope.launch {
            _loading.value = true
            try {
                _error.value = null
                // Cleared before the request, so answers from the previous round are never sent
                // with the new questions.
                _choices.value = emptyMap()
                app.coachRepository.interview()
                    .onSuccess { t ->
                        if (t.done) {
                            _message.value = "需要的信息都齐了"
                            _questions.value = emptyList()
                        } else {
                            _questions.value = t.questions
                            if (t.questions.isEmpty()) {
                                // done=false 却没问题（异常兜底）
                                _message.value = "教练这次没想出问题了，可以直接在下面改"
                            }
                        }
                    }
                    .onFailure { _error.value = friendly(it) }
            } finally {
                _loading.value = false
            }
        }
    }

    /** 单选：记下 field -> valueJson。 */
    fun choose(field: String, valueJson: String) {
        _choices.value = _choices.value.toMutableMap().apply { put(field, valueJson) }
    }

    /** 改草稿：记下 field -> valueJson。 */
    fun setDraft(field: String, valueJson: String) {
        _draft.value = _draft.value.toMutableMap().apply { put(field, valueJson) }
    }

    /** 把本轮选择题答案提交，再刷一次。 */
    fun submitAnswers() {
        // The map is read before launching, so choices made after this call are not included. Each
        // entry is sent as a field to valueJson pair.
        val ans = _choices.value
        if (ans.isEmpty()) { _message.value = ""; return }
        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            app.coachRepository.answerInterview(ans.toList())
                .onSuccess {
                    _choices.value = emptyMap()
                    _questions.value = it.questions
                    _message.value = if (it.done) "档案齐了，目标已经算好" else "记下了，再补几个"
                    // load() starts its own coroutine, so saving turns false before the reload
                    // finishes. That reload also clears the draft.
                    load() // 整页重拉
                }
                .onFailure { _error.value = friendly(it) }
            _saving.value = false
        }
    }

    /** 手动微调：把草稿合进已保存档案整档回写。 */
    fun saveDraft() {
        val d = _draft.value
        if (d.isEmpty()) { _message.value = "还没改任何东西"; return }
        viewModelScope.launch {
            _saving.value = true
            try {
                _error.value = null
                // 整档：先铺已保存的非空字段，再盖草稿。
                val merged = JSONObject()
                // With no loaded person, only the draft entries are written. Fields whose current
                // value is blank are left out of the merged object.
                _person.value?.fields?.forEach { f ->
                    val cur = currentValue(f)
                    // currentValue already returns the draft value for drafted keys. Entries that
                    // put rejects are skipped by runCatching.
                    if (cur.isNotBlank()) runCatching { merged.put(f.key, toJsonValue(cur)) }
                }
                // This also adds draft keys that are not among the person's fields.
                d.forEach { (k, vj) -> runCatching { merged.put(k, toJsonValue(vj)) } }
                app.coachRepository.saveProfile(null, merged.toString())
                    .onSuccess {
                        _person.value = it
                        _draft.value = emptyMap()
                        _message.value = "已保存，目标重算好了"
                        dataVersion++ // 档案变了
                    }
                    .onFailure { _error.value = friendly(it) }
            } finally {
                _saving.value = false
            }
        }
    }

    /** 取某字段当前生效的 valueJson：草稿优先，否则已保存。 */
    fun currentValue(f: CoachField): String {
        // A draft entry wins even when it is blank, which hides the saved value.
        _draft.value[f.key]?.let { return it }
        val pj = _person.value?.profileJson ?: return ""
        return runCatching {
            val o = JSONObject(pj)
            // Strings come back without quotes, while numbers and arrays come back as their JSON
            // text. For example, {"weight":72} gives "72" and a missing or null key gives "".
            if (o.has(f.key) && !o.isNull(f.key)) o.get(f.key).toString() else ""
        }.getOrDefault("")
    }

    /** 单选类字段当前值 == 哪个候选的 valueJson（用于高亮已选）。 */
    fun selectedOption(f: CoachField): String {
        val cur = currentValue(f)
        if (cur.isBlank()) return ""
        return f.options.firstOrNull { it.valueJson.trim(*charArrayOf()) == cur.trim(*charArrayOf()) }?.valueJson ?: ""
    }

    /** 草稿是否还没应用。 */
    val isDirty: Boolean get() = _draft.value.isNotEmpty()

    // ---- json 值小工具 ----

    /** 用户端字符串 → JSON 原生值（数字/布尔/数组/字符串自动识别）。 */
    private fun toJsonValue(raw: String): Any {
        // Examples: " 72.5 " becomes Double 72.5, "true" becomes Boolean true and "[1,2]" becomes
        // a JSONArray. Unquoted text such as abc is read by JSONTokener as the string abc.
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // If parsing throws, the trimmed raw string is stored as a JSON string.
        return runCatching { JSONTokener(s).nextValue() }.getOrDefault(s)
    }

    /** 服务端 valueJson → 显示文本。数字带 unit 拼上，解析不了就原样。 */
    companion object {
        /**
         * Blank input gives "". If the value cannot be parsed, the input itself is shown.
         */
        fun displayValue(f: CoachField, valueJson: String): String {
            if (valueJson.isBlank()) return ""
            return runCatching {
                when (val v = JSONTokener(valueJson).nextValue()) {
                    is JSONArray -> (0 until v.length()).map { v.optString(it) }.filter { it.isNotBlank() }.joinToString("")
                    is Boolean -> if (v) "" else ""
                    is Number -> "${trimNumber(v)}${f.unit?.let { " $it" } ?: ""}"
                    else -> v.toString()
                }
            }.getOrDefault(valueJson.trim(*charArrayOf()))
        }

        private fun trimNumber(n: Number): String {
            val d = n.toDouble()
            // Whole values drop the fraction: 72.0 becomes "72" and 72.5 stays "72.5". With unit
            // kg, displayValue shows "72 kg".
            return if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
        }
    }

    private fun friendly(e: Throwable): String {
        // A null message counts as blank and gets the generic text. Messages matching no branch
        // are shown to the user as they are.
        val m = e.message.orEmpty()
        return when {
            m.isBlank() -> "教练没连上，稍后再试"
            m.contains("") || m.contains("Connection") ||
                m.contains("timeout", true) ->
                "连不上教练服务，检查一下网络再试（教练刚被叫醒时第一次会慢十几秒）"
            else -> m
        }
    }
}
