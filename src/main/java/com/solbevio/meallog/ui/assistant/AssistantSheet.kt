package com.solbevio.meallog.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.solbevio.meallog.domain.model.AssistantAnswer
import com.solbevio.meallog.domain.model.AssistantTurn
import kotlinx.coroutines.delay

/**
 * 小助手抽屉：一问一答的历史、输入框和发送；等待时显示已等秒数并可停止。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantSheet(
    state: AssistantUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onUseTip: (String) -> Unit,
    onDismiss: () -> Unit,
    onTick: () -> Unit,
) {
    // 等待期间每秒心跳一次；sending 一变就重启/停止
    LaunchedEffect(state.sending) {
        if (state.sending) {
            while (true) {
                delay(1000)
                onTick()
            }
        }
    }

    val listState = rememberLazyListState()
    // 新问题，或者最后一问有了回答 / 错误（重试不改条数），都滚到底。
    val last = state.history.lastOrNull()
    LaunchedEffect(state.history.size, last?.answer, last?.error) {
        if (state.history.isNotEmpty()) listState.animateScrollToItem(state.history.lastIndex)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "饭记小助手",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss, content = closeAssistantIcon)
            }

            if (state.history.isEmpty()) {
                Text(
                    "问问今天吃得怎么样、还能吃点什么、某样东西大概多少热量。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                )
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
            ) {
                itemsIndexed(state.history) { index, turn ->
                    val isLast = index == state.history.lastIndex
                    TurnView(
                        turn = turn,
                        waiting = isLast && state.sending && turn.answer == null && turn.error == null,
                        elapsedSeconds = state.elapsedSeconds,
                        showRetry = isLast && state.canRetry && !state.sending && turn.error != null,
                        onCancel = onCancel,
                        onRetry = onRetry,
                        onUseTip = onUseTip,
                    )
                }
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChange,
                    label = { Text("问点什么") },
                    maxLines = 4,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = onSend, enabled = state.canSend) { Text("发送") }
            }
        }
    }
}

@Composable
private fun TurnView(
    turn: AssistantTurn,
    waiting: Boolean,
    elapsedSeconds: Int,
    showRetry: Boolean,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onUseTip: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        // 问题：靠右的气泡
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                turn.question,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        val answer = turn.answer
        val error = turn.error
        when {
            answer != null -> AnswerView(answer, onUseTip)
            error != null -> Bubble {
                Text(error, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                if (showRetry) {
                    TextButton(onClick = onRetry) { Text("重试") }
                }
            }
            waiting -> Bubble {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "正在想… 已等 $elapsedSeconds 秒",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = onCancel) { Text("停止") }
                }
            }
        }
    }
}

@Composable
private fun AnswerView(answer: AssistantAnswer, onUseTip: (String) -> Unit) {
    Bubble {
        answer.headline?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        if (answer.body.isNotBlank()) {
            Text(answer.body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        }
        answer.items.forEach { item ->
            val kcal = if (item.kcalHigh > item.kcalLow) "${item.kcalLow}–${item.kcalHigh}" else "${item.kcalLow}"
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(item.label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    "$kcal kcal" + if (item.isEstimated) " 估" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (answer.tips.isNotEmpty()) {
            FlowRow {
                answer.tips.forEach { tip ->
                    SuggestionChip(
                        onClick = { onUseTip(tip) },
                        label = { Text(tip) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun Bubble(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) { content() }
}

/**
 * 小助手抽屉的关闭图标。
 */
private val closeAssistantIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭小助手",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
