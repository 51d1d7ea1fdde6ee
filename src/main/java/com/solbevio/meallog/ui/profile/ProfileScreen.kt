/*
 * Renders the profile tab as one scrolling column: a dismissable message bar, an account card with
 * a copy-handle button, and three grouped setting lists, plus separate about and logout dialogs.
 * State comes from ProfileViewModel: session, coach, coachError and demoSeeded are collected as
 * lifecycle-aware flows, while coachLoading, busy and lastMessage are read as plain properties.
 * All feedback text goes through viewModel.showMessage and is cleared either by tapping the bar or
 * by a six-second timer. GroupCard draws each list from SettingRow entries and sends each tap
 * either to the shared notReady callback or to the row's own onClick. Confirming logout calls
 * viewModel.logout and then restartApp.
 */
package com.solbevio.meallog.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.core.restartApp
import com.solbevio.meallog.ui.component.Avatar
import kotlinx.coroutines.delay

/**
 * 我的：账号卡（头像 + 名字 + 可复制 ID）、教练入口和数据设置。
 *
 * 暂未开放的功能统一点一下弹「暂未开放」。
 */
@Composable
fun ProfileScreen(
    onOpenCoach: () -> Unit = {},
    onOpenRecommend: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel(factory = ProfileViewModel.Factory),
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val session by viewModel.session.collectAsStateWithLifecycle()
    val coach by viewModel.coach.collectAsStateWithLifecycle()
    val coachError by viewModel.coachError.collectAsStateWithLifecycle()
    val coachLoading = viewModel.coachLoading
    val busy = viewModel.busy
    val message = viewModel.lastMessage
    val demoSeeded by viewModel.demoSeeded.collectAsStateWithLifecycle()

    var showAbout by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }

    // 消息 6 秒后自动清掉
    LaunchedEffect(message) {
        // The effect is keyed on the message value, so a new message cancels the running countdown
        // and starts a fresh six-second one; showing a string equal to the current one does not
        // restart the timer.
        if (message != null) {
            delay(6000)
            viewModel.clearMessage()
        }
    }

    // This is the shared handler for every row flagged notReady, and it wraps the row label in a
    // fixed message; for example, tapping 好友权限 shows 「好友权限」暂未开放….
    val notReady: (String) -> Unit = { label ->
        viewModel.showMessage("「$label」暂未开放，这版先固定成现在的样子")
    }

    // The handle is empty rather than null when there is no session or account, so the copy button
    // can rely on isBlank checks alone.
    val handle = session?.account?.handle.orEmpty()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp)) {
            Text("我的", style = MaterialTheme.typography.displayLarge, color = MaterialTheme.colorScheme.onBackground)
        }

        // 消息条：点一下收起
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            // Tapping the bar clears the message at once, and the effect key then changes to null,
            // which cancels the pending six-second clear.
            Text(
                message,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .clickable { viewModel.clearMessage() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        Spacer(Modifier.height(18.dp))
        // 账号卡
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar gets the first character of the nickname, or 我 when there is no account;
            // an empty nickname passes an empty string.
            Avatar((session?.account?.nickname ?: "我").take(1), size = 56.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    session?.account?.nickname ?: "未登录",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(2.dp))
                // It shows @handle only when an account exists; otherwise it shows an empty
                // string.
                Text(
                    session?.account?.let { "@${it.handle}" } ?: "",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // 复制 ID
            Text(
                "复制 ID",
                style = MaterialTheme.typography.labelMedium,
                color = if (handle.isBlank()) {
                    // Without a handle, the button is dimmed and its click is disabled below, so
                    // an empty handle is never copied.
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                } else {
                    MaterialTheme.colorScheme.primary
                },
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(
                        if (handle.isBlank()) {
                            MaterialTheme.colorScheme.surfaceVariant
                        } else {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                        },
                    )
                    .clickable(enabled = handle.isNotBlank()) {
                        // The copied text carries the same @ prefix as the handle line, and the
                        // confirmation appears in the shared message bar.
                        clipboard.setText(AnnotatedString("@$handle"))
                        viewModel.showMessage("已复制 @$handle，发给朋友就能搜到你")
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }

        Spacer(Modifier.height(16.dp))
        // A null title means GroupCard draws no header, and all three rows are notReady, so every
        // tap here only shows the notReady message.
        GroupCard(
            null,
            listOf(
                SettingRow("默认可见性", "朦胧 · 暂未开放", notReady = true),
                SettingRow("好友权限", "暂未开放", notReady = true),
                SettingRow("拍完自动存相册", "关 · 暂未开放", notReady = true),
            ),
            notReady,
        )
        Spacer(Modifier.height(16.dp))

        val targets = coach?.targets
        // With no coach data this shows a prompt, and ready targets show numbers; for example,
        // kcal 1800 and protein 90 give 1800 kcal · 蛋白 90g. Targets that exist but are not ready
        // ask the user to set them.
        val goalValue = when {
            targets == null -> "点开看看"
            targets.isReady -> "${targets.kcal} kcal · 蛋白 ${targets.protein}g"
            else -> "还没设，点开对齐"
        }
        // This counts only missing items marked required, and a null coach yields 0; the coach ==
        // null branch below is checked earlier, so that case never reads 必填已完成.
        val missRequired = coach?.missing?.count { it.required } ?: 0
        // Branch order matters here: loading wins over an error, and an error wins over absent
        // data. For example, 3 missing items with 2 required give 还缺 2 项必填.
        val archiveValue = when {
            coachLoading -> "读取中…"
            coachError != null -> "没连上"
            coach == null -> "点开看看"
            missRequired == 0 -> "必填已完成"
            else -> "还缺 $missRequired 项必填"
        }
        // The first two rows both open the coach screen and differ only in their value text.
        GroupCard(
            "教练（Agent）",
            listOf(
                SettingRow("我的目标", goalValue, onClick = onOpenCoach),
                SettingRow("档案对齐", archiveValue, onClick = onOpenCoach),
                SettingRow("饮食推荐", "食材 · 一餐组合", onClick = onOpenRecommend),
            ),
            notReady,
        )
        Spacer(Modifier.height(16.dp))

        GroupCard(
            "数据",
            listOf(
                SettingRow("载入示例数据", when {
                    // busy is checked before demoSeeded, so while any job runs this row says 处理中…
                    // even after demo data was loaded, and the next row switches its text at the
                    // same time. With neither flag set, the value is empty and GroupCard hides it.
                    busy -> "处理中…"
                    demoSeeded -> "已载入"
                    else -> ""
                }, onClick = { viewModel.seedDemo() }),
                SettingRow("重新分析最近三天", if (busy) "跑着呢…" else "补齐没算过的餐", onClick = { viewModel.analyzeRecent() }),
                SettingRow("导出全部记录", "暂未开放", notReady = true),
                SettingRow("关于", "0.1.0", onClick = { showAbout = true }),
                SettingRow("退出登录", "", onClick = { confirmLogout = true }),
            ),
            notReady,
        )
        Spacer(Modifier.height(110.dp))
    }

    // Both dialogs sit outside the scrolling column and appear based on remembered flags set by
    // the 关于 and 退出登录 rows.
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = { TextButton(onClick = { showAbout = false }) { Text("好") } },
            title = { Text("Meallog · 0.1.0") },
            text = {
                Text(
                    "一个「跟教练说」的饮食记录本。聊天里说一句吃了什么，留现场照，AI 接管估热量营养——post-v1 先做录入与档案，报告、递进式设置与教练判断后续与设计一起定。\n\n" +
                        "重置内部测试记录命令：打开 来点什么，发小向量。",
                )
            },
        )
    }

    // Confirming clears the flag first and then calls logout before restartApp; the cancel button
    // and an outside tap only clear the flag.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    viewModel.logout()
                    // 整个进程重启
                    restartApp(context)
                }) { Text("退出", color = MaterialTheme.colorScheme.primary) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("下次打开需要重新登录。录入的状态和 token 都会清掉。") },
        )
    }
}

/**
 * Draws an optional small header above a rounded surface that holds one 52 dp row per SettingRow.
 */
@Composable
private fun GroupCard(title: String?, rows: List<SettingRow>, onNotReady: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        if (title != null) {
            Text(
                title,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface),
        ) {
            rows.forEachIndexed { i, row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickable(enabled = row.notReady || row.onClick != null) {
                            // A row is clickable only when it is notReady or has an onClick, and
                            // notReady takes precedence, so a row with both only reports its label
                            // through onNotReady.
                            if (row.notReady) onNotReady(row.label) else row.onClick?.invoke()
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        row.label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (row.notReady) {
                            // notReady rows dim the label to 45% alpha and the value to 55%.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // An empty value skips both the text and its 6 dp spacer.
                    if (row.value.isNotEmpty()) {
                        Text(
                            row.value,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (row.notReady) 0.55f else 1f),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // The chevron shows on every row not flagged notReady, whether or not that row
                    // has an onClick.
                    if (!row.notReady) {
                        Icon(
                            Icons.Outlined.ChevronRight,
                            null,
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.outlineVariant,
                        )
                    }
                }
                // Comparing with lastIndex puts a thin inset divider between rows but none after
                // the last; an empty list draws no rows at all.
                if (i != rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 16.dp),
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                    )
                }
            }
        }
    }
}
