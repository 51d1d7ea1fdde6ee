/*
 * Holds the friend list and user-search results as state flows, and the query, busy flag and
 * message as Compose state, all filled by coroutines in viewModelScope that call the auth
 * repository. Building the view model starts the first friend-list load. A search checks the query
 * before calling out, and a successful add removes that account from the results and reloads
 * friends. On failure, the exception's own non-blank message is shown, or else a fixed fallback.
 */
package com.solbevio.meallog.ui.friends

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.Friend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 好友：拉好友列表、搜索用户、按珈号添加好友。
 * 拉不到东西时给一条软提示。
 */
class FriendsViewModel(private val app: AppContainer) : ViewModel() {

    private val _friends = MutableStateFlow<List<Friend>>(emptyList())
    val friends: StateFlow<List<Friend>> = _friends
    private val _results = MutableStateFlow<List<Account>>(emptyList())
    val results: StateFlow<List<Account>> = _results

    /**
     * The UI writes this directly, and search reads it trimmed.
     */
    var query by mutableStateOf("")
    var searching by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    init { refresh() }

    /** 刷新好友列表。 */
    fun refresh() {
        viewModelScope.launch {
            app.authRepository.remoteFriends().onSuccess { _friends.value = it }
                .onFailure { message = it.userMessage("好友列表没拉到，检查一下网络") }
        }
    }

    /** 搜索用户，结果存 [results]。 */
    fun search() {
        val q = query.trim()
        // For example, " a " trims to "a" with length 1, so only the hint is set and no request is
        // made.
        if (q.length < 2) { message = "至少输入 2 个字符"; return }
        viewModelScope.launch {
            // Clears any earlier hint so an old message does not stay during the new search.
            searching = true; message = null
            app.authRepository.searchUsers(q)
                .onSuccess { _results.value = it; if (it.isEmpty()) message = "没找到这个人" }
                .onFailure { message = it.userMessage("搜索失败，检查一下网络再试") }
            searching = false
        }
    }

    /** 按珈号加好友，成功后提示、从搜索结果里去掉该用户并刷新好友列表。 */
    fun addFriend(account: Account) {
        viewModelScope.launch {
            app.authRepository.addFriend(account.handle)
                .onSuccess {
                    message = "已添加 ${account.nickname}"
                    _results.value = _results.value.filter { it.id != account.id }
                    // This starts its own coroutine, so the friend list reloads separately from
                    // this success handler.
                    refresh()
                }
                .onFailure { message = it.userMessage("没能加上，检查一下网络再试") }
        }
    }

    /** 异常自带的非空白信息优先，否则用 [fallback]。 */
    private fun Throwable.userMessage(fallback: String) = message?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This needs the Application to be MealLogApp, since the cast fails for any other
                // Application class.
                FriendsViewModel((this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MealLogApp).container)
            }
        }
    }
}
