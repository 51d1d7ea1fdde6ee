/*
 * Runs the assistant drawer's question-and-answer session and exposes it as one immutable state
 * stream. The public input methods (send, retry, cancel, typing, tips and the timer tick) are the
 * entry points, and every one of them changes the state only through `_state.update`. `dispatch`
 * appends an empty placeholder turn to the history and launches one coroutine. That coroutine
 * builds the context, asks the repository, then calls `succeed` or `fail`. Those two use `attach`
 * to fill the matching placeholder, and `cancel` removes it instead when the user stops.
 */
package com.solbevio.meallog.ui.assistant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.solbevio.meallog.data.assistant.AssistantContextBuilder
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.AssistantAnswer
import com.solbevio.meallog.domain.model.AssistantTurn
import com.solbevio.meallog.domain.repository.AssistantRepository

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * "小助手" 抽屉的 ViewModel。
 * 会话 history 只留在内存里（上限见常量 [MAX_HISTORY]），不持久化。
 */
class AssistantViewModel(
    private val contextBuilder: AssistantContextBuilder,
    private val repository: AssistantRepository,
) : ViewModel() {

    /**
     * Single source of truth for the drawer; copies made inside `update` keep concurrent writes
     * from the coroutine and the UI from overwriting each other.
     */
    private val _state = MutableStateFlow(AssistantUiState())
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()

    /** 当前这次正在飞的请求；关抽屉不取消它。 */
    private var job: Job? = null

    fun open() = _state.update { it.copy(open = true) }

    /** [open] 的别名。 */
    fun openDialog() = open()

    fun dismiss() = _state.update { it.copy(open = false) }

    fun onInputChange(text: String) {
        // 防一次性灌爆：截到常量上限。
        _state.update { it.copy(input = text.take(MAX_QUESTION_CHARS)) }
    }

    /** 点推荐问题：填进输入框（不自动发送）。 */
    fun useTip(tip: String) = _state.update { it.copy(input = tip.trim().take(MAX_QUESTION_CHARS)) }

    /** 秒级心跳：仍在等待时才 +1，否则不动。 */
    fun tick() {
        // Only counts while a request is in flight; `dispatch`, `succeed`, `fail` and `cancel` all
        // reset the counter to 0.
        if (!_state.value.sending) return
        _state.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
    }

    /** 按当前输入框发送一次问题。 */
    fun send() {
        val current = _state.value
        // Ignores taps while a request is pending, so at most one turn is in flight from `send`.
        if (current.sending) return
        val q = current.input.trim()
        if (q.isEmpty()) return
        dispatch(q)
    }

    /**
     * 失败之后原样重试上一次的问题。
     *
     * 若 [AssistantUiState.history] 末尾是失败气泡，就复用气泡里的原问题，并在重发前把它
     * 从 history 里摘掉，避免 history 里留下重复的失败轮次；否则用 [AssistantUiState.question]。
     */
    fun retry() {
        val current = _state.value
        if (current.sending) return
        val lastTurn = current.history.lastOrNull()
        // Prefers the failed bubble's question, then the transient `question` field, then nothing.
        // For example, if the last turn failed on "lunch calories", it is resent even if
        // `question` was cleared.
        val raw = (if (lastTurn?.isFailure == true) lastTurn.question else null)
            ?: current.question
            ?: ""
        val q = raw.trim()
        if (q.isEmpty()) return
        // Stored questions are already trimmed by `dispatch`, so this normally matches and removes
        // the failed turn before a fresh placeholder replaces it.
        if (lastTurn?.isFailure == true && lastTurn.question == q) {
            _state.update { it.copy(history = it.history.dropLast(1)) }
        }
        dispatch(q)
    }

    /**
     * 停止当前这一轮：取消协程，把问题回填到输入框，清掉"等回复"状态以及上一轮的答复 / 错误。
     *
     * [dispatch] 会先往 history 追一枚"空气泡"站位当这一轮的 attach 锚点。
     * 停止时把这枚还没等到任何东西的空气泡也摘掉，不留下没有回复的悬空轮次。
     */
    fun cancel() {
        if (!_state.value.sending) return
        job?.cancel()
        job = null
        val q = _state.value.question.orEmpty()
        _state.update {
            // The placeholder counts as dangling only if it is still empty and belongs to the
            // question being cancelled; a turn that already holds an answer or error is kept.
            val dangling = it.history.lastOrNull()?.let { turn ->
                turn.answer == null && turn.error == null && turn.question == q
            } ?: false
            it.copy(
                sending = false,
                elapsedSeconds = 0,
                question = null,
                answer = null,
                error = null,
                input = q.take(MAX_QUESTION_CHARS),
                canRetry = false,
                history = if (dangling) it.history.dropLast(1) else it.history,
            )
        }
    }

    private fun dispatch(question: String) {
        // 新一轮开始：question 先写上，上一轮的瞬时答复 / 错误一并清掉；
        // history 追一个空气泡站位——追加后再 takeLast，保证不超上限。
        val newTurn = AssistantTurn(question = question)
        // Clears `input` here, which lets `fail` tell whether the user typed a new draft while
        // waiting.
        _state.update {
            it.copy(
                sending = true,
                elapsedSeconds = 0,
                question = question,
                answer = null,
                error = null,
                input = "",
                canRetry = false,
                history = (it.history + newTurn).takeLast(MAX_HISTORY),
            )
        }
        // Keeps `job` pointing at the newest coroutine so `cancel` stops the right one.
        job?.cancel()
        job = viewModelScope.launch {
            // A throw from build() becomes a failure turn instead of escaping the coroutine; a
            // cancellation still ends it.
            val context = runCatching { contextBuilder.build() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            if (context == null) {
                fail(question, "读取今天的记录时出了点问题，再试一次。")
                return@launch
            }
            // 请求时去掉末尾刚追加的空气泡，免得它自己往自己身上答。
            val requestHistory = _state.value.history.dropLast(1)
            val result = try {
                // `getOrThrow` turns a returned failure into an exception, so thrown and returned
                // errors reach the same catch.
                Result.success(repository.ask(question, requestHistory, context).getOrThrow())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.fold(
                onSuccess = { succeed(question, it) },
                onFailure = { fail(question, humanError(it)) },
            )
        }
    }

    /**
     * Leaves `question` and `input` untouched; only the pending flags are cleared and the answer
     * is attached to its placeholder.
     */
    private fun succeed(question: String, answer: AssistantAnswer) {
        _state.update {
            it.copy(
                sending = false,
                elapsedSeconds = 0,
                answer = answer,
                error = null,
                canRetry = false,
                history = attach(it.history, question) { turn -> turn.copy(answer = answer) },
            )
        }
    }

    private fun fail(question: String, message: String) {
        _state.update {
            it.copy(
                sending = false,
                elapsedSeconds = 0,
                answer = null,
                error = message,
                // 输入框空着就把问题回填回去（用户没新打字），方便改改重发；非空就别覆盖他的新草稿。
                input = if (it.input.isBlank()) question.take(MAX_QUESTION_CHARS) else it.input,
                canRetry = true,
                history = attach(it.history, question) { turn -> turn.copy(error = message) },
            )
        }
    }

    /**
     * 把结果挂到对应的那枚"空气泡"上（按 [question] 匹配未填内容的那个 turn）。
     * 没找到（被上限挤掉等情况）就原样返回，不瞎补。
     */
    private fun attach(
        history: List<AssistantTurn>,
        question: String,
        transform: (AssistantTurn) -> AssistantTurn,
    ): List<AssistantTurn> {
        // Searches from the end for the newest unfilled turn with this exact question. For
        // example, in [A answered, B empty], asking B gives index 1.
        val index = history.indexOfLast {
            it.question == question && it.answer == null && it.error == null
        }
        // If no placeholder remains, the result is still shown through `answer`/`error` but the
        // history is left as it was.
        if (index < 0) return history
        return history.mapIndexed { i, turn -> if (i == index) transform(turn) else turn }
    }

    /** 把底层异常收敛成温和的一句话；断流 / 超时一律归到"连不上教练服务"。 */
    private fun humanError(t: Throwable): String {
        val raw = t.message?.trim().orEmpty()
        // Any IOException counts, which already covers the three subclasses listed before it.
        // Otherwise the message is matched against the hints, so "Failed to fetch" is classed as
        // network because it contains "failed to".
        val isNetwork = t is UnknownHostException ||
            t is ConnectException ||
            t is SocketTimeoutException ||
            t is IOException ||
            NETWORK_HINTS.any { raw.contains(it, ignoreCase = true) }
        return if (isNetwork) {
            "连不上教练服务，它可能正在冷启动（首次要等 40 秒左右）。"
        } else {
            // Non-network errors show the exception's own message, or a generic retry prompt when
            // that message is blank.
            raw.ifBlank { "这次没问出来，再试一次。" }
        }
    }

    companion object {
        /** history 上限。 */
        const val MAX_HISTORY = 10

        /** 单题上限。 */
        const val MAX_QUESTION_CHARS = 200

        /**
         * Lower-case substrings compared case-insensitively against the exception message.
         */
        private val NETWORK_HINTS = listOf(
            "timeout", "timed out", "connect", "unable to resolve", "network", "socket", "failed to",
        )

        /**
         * 手写 factory：构造器不是无参的，得从 DI 容器取依赖。
         * 直接从 [AppContainer] 抓 [AssistantContextBuilder] 和 [AssistantRepository]。
         */
        fun factoryFor(container: AppContainer): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // Runs each time the provider needs a new instance, pulling both dependencies
                    // from the container at that moment.
                    AssistantViewModel(container.assistantContextBuilder, container.assistantRepository)
                }
            }
    }
}
