/*
 * Holds the login and register form as Compose state and turns it into calls on AuthRepository.
 * submit checks the trimmed handle and the password locally, then launches a coroutine that calls
 * login or register depending on mode. Success runs the callback; failure is reported through
 * error. The UI sets the form fields, while error, loading and mode change only inside this class.
 */
package com.solbevio.meallog.ui.auth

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
import com.solbevio.meallog.domain.model.Session
import com.solbevio.meallog.domain.repository.AuthRepository
import kotlinx.coroutines.launch

class AuthViewModel(private val auth: AuthRepository) : ViewModel() {

    /**
     * Starts in LOGIN; only toggleMode changes it, and that also clears any stale error.
     */
    var mode by mutableStateOf(AuthMode.LOGIN)
        private set

    var handle by mutableStateOf("")
    var password by mutableStateOf("")
    var nickname by mutableStateOf("")

    /** 最近一次登录、注册或切换账号失败的原因。 */
    var error by mutableStateOf<String?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    fun savedAccounts(): List<Session> = auth.savedAccounts()

    fun toggleMode() {
        mode = if (mode == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN
        error = null
    }

    fun submit(onSuccess: () -> Unit) {
        // Ignores a repeat submit while a request is still running.
        if (loading) return
        val h = handle.trim()
        // Checks run in order and stop at the first failure, e.g. handle "  ab " trims to "ab" (2
        // chars) and fails before the password is checked.
        if (h.length < 3) {
            error = "ID 至少 3 位"
            return
        }
        // The minimum length applies only when registering; login only needs a non-blank password.
        if (mode == AuthMode.REGISTER && password.length < 6) {
            error = "密码至少 6 位"
            return
        }
        if (password.isBlank()) {
            error = "密码不能为空"
            return
        }
        viewModelScope.launch {
            loading = true
            try {
                error = null
                // Only the handle is trimmed; the password is sent as typed.
                val result = when (mode) {
                    AuthMode.LOGIN -> auth.login(h, password)
                    AuthMode.REGISTER -> auth.register(h, password, nickname)
                }
                result
                    .onSuccess { onSuccess() }
                    .onFailure { error = it.message?.takeIf(String::isNotBlank) ?: "出错了，再试一次" }
            } finally {
                // finally resets loading even if the call throws or the coroutine is cancelled.
                loading = false
            }
        }
    }

    /** 从"记住的账号"直接切换。 */
    fun switchTo(accountId: String, onDone: () -> Unit) {
        // Runs synchronously; false means the stored session can no longer be used.
        if (auth.switchTo(accountId)) {
            onDone()
        } else {
            error = "这个账号的登录态失效了，用密码重新登录一次"
        }
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Reads the Application from the creation extras; the cast assumes it is
                // MealLogApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MealLogApp
                AuthViewModel(app.container.authRepository)
            }
        }
    }
}
