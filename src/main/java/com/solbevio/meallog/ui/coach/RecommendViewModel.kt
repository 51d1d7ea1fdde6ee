/*
 * Loads coach recommendations into a state flow when created and again on each load call, and
 * exposes loading and error flows beside it. load returns early while a load is already marked in
 * progress, clears the old error, and then maps any failure to a message. Messages about
 * connection problems become a network hint, other non-blank messages pass through unchanged, and
 * null or blank messages get a generic retry prompt.
 */
package com.solbevio.meallog.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.Recommendations
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Backs the recommendations screen: loads coach recommendations and turns
 * failures into a user-facing error message.
 */
class RecommendViewModel(private val app: AppContainer) : ViewModel() {
  private val _data = MutableStateFlow<Recommendations?>(null)
  val data: StateFlow<Recommendations?>
    get() = _data

  private val _loading = MutableStateFlow(false)
  val loading: StateFlow<Boolean>
    get() = _loading

  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?>
    get() = _error

  init {
    load()
  }

  fun load() {
    if (_loading.value) return
    viewModelScope.launch {
      _loading.value = true
      try {
        _error.value = null
        app.coachRepository.recommendations().onSuccess { r -> _data.value = r }.onFailure { e ->
          _error.value = e.message?.takeIf { it.isNotBlank() }?.let { msg ->
            when {
              msg.contains("没起来") -> "连不上教练服务，检查一下网络再试"
              msg.contains("Connection") -> "连不上教练服务，检查一下网络再试"
              else -> msg
            }
          } ?: "推荐没拉下来，再试一次"
        }
      } finally {
        // Runs even on failure or cancellation, so the loading flag never stays stuck and later
        // load calls are not skipped.
        _loading.value = false
      }
    }
  }
}
