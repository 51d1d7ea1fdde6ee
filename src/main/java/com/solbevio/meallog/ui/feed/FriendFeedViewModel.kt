package com.solbevio.meallog.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.FeedItem
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Today's feed, optionally limited to one friend's handle, with commenting.
 */
class FriendFeedViewModel(
    private val app: AppContainer,
    private val handle: String?,
) : ViewModel() {
    private val _items = MutableStateFlow<List<FeedItem>>(emptyList())
    val items: StateFlow<List<FeedItem>> = _items

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** Message of the last failed load, or null. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** Transient toast text, cleared via clearToast. */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    init {
        // Loading starts on creation, so the screen needs no initial refresh call.
        refresh()
    }

    /**
     * Posts a comment; the outcome is shown as a toast and reported to onResult.
     */
    fun sendComment(mealId: String, kind: CommentKind, text: String, onResult: (Boolean) -> Unit = {}) {
        // Runs in viewModelScope: if the ViewModel is cleared before the reply, onResult is never
        // called.
        viewModelScope.launch {
            val result = app.authRepository.postComment(mealId, kind, text)
            result.onSuccess {
                _toast.value = "已经发给 ta 了"
                onResult(true)
            }
            result.onFailure {
                // A null or blank message falls back to a generic reason.
                _toast.value = "没发出去：${it.message?.takeIf(String::isNotBlank) ?: "网络问题"}"
                onResult(false)
            }
        }
    }

    fun clearToast() { _toast.value = null }

    /**
     * Loads today's feed; does nothing while a load is already running.
     * Failures are exposed through error.
     */
    fun refresh() {
        if (_loading.value) return
        viewModelScope.launch {
            _loading.value = true
            try {
                // Clear the old error first so it reflects only this attempt.
                _error.value = null
                // Uses the device's local date at each call; refreshing after midnight loads the
                // new day.
                app.authRepository.feed(LocalDate.now())
                    .onSuccess { list ->
                        // With a non-blank handle, keep only that friend's items.
                        _items.value = handle?.takeIf(String::isNotBlank)
                            ?.let { h -> list.filter { it.handle == h } }
                            ?: list
                    }
                    .onFailure { err -> _error.value = err.message?.takeIf { it.isNotBlank() } ?: "没拉下来，检查一下网络" }
            } finally {
                // In finally so a failure or cancellation cannot leave refresh blocked.
                _loading.value = false
            }
        }
    }

}
