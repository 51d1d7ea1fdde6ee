/*
 * Lists the user's friends and lets them search accounts by nickname or @handle and add the
 * results. friends and results are collected as lifecycle-aware flows from FriendsViewModel.
 * message, query and searching are read directly as view-model properties, and query is also
 * written back from the text field. Tapping a friend hands its handle to onFriend, and Add hands
 * the account to addFriend. The page is a single scrolling column, so both lists are composed in
 * full rather than lazily.
 */
package com.solbevio.meallog.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.ui.component.Avatar

/**
 * 好友：好友列表（点一下看 ta 今天吃了什么）、按昵称 / 珈号搜人并添加。
 */
@Composable
fun FriendsScreen(
    onFriend: (String) -> Unit,
    viewModel: FriendsViewModel = viewModel(factory = FriendsViewModel.Factory),
) {
    val friends by viewModel.friends.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    // message is read as a plain property rather than collected from a flow.
    val message = viewModel.message

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            Modifier.padding(start = 20.dp, top = 6.dp, end = 12.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "好友",
                style = MaterialTheme.typography.displayLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { viewModel.refresh() }) { Text("刷新") }
        }

        // The banner shows only when message is non-null; nothing on this screen clears it.
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                message,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // 搜索
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke writes viewModel.query directly; a search runs only when the button
            // is pressed.
            OutlinedTextField(
                value = viewModel.query,
                onValueChange = { viewModel.query = it },
                label = { Text("搜索昵称或 @ID") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled and its label changes while a search is running.
            Button(onClick = { viewModel.search() }, enabled = !viewModel.searching) {
                Text(if (viewModel.searching) "搜索中…" else "搜索")
            }
        }

        // The results section is hidden entirely when the list is empty, so a search that finds
        // nobody shows no heading.
        if (results.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            SectionTitle("搜索结果")
            Card {
                results.forEach { account -> ResultRow(account, onAdd = { viewModel.addFriend(account) }) }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The heading shows the friend count; with 3 friends it reads "我的好友 · 3".
        SectionTitle("我的好友 · ${friends.size}")
        Card {
            if (friends.isEmpty()) {
                Text(
                    "还没有好友，搜一下朋友的 ID 加上吧",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            } else {
                // Each row passes its friend's handle to onFriend.
                friends.forEach { friend -> FriendRow(friend, onClick = { onFriend(friend.handle) }) }
            }
        }
        // Leaves 110dp of empty space after the friends card at the end of the scroll.
        Spacer(Modifier.height(110.dp))
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 20.dp, bottom = 6.dp),
    )
}

/**
 * Clipping comes before background, so the surface colour follows the rounded corners.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) { content() }
}

/**
 * The whole row is the tap target. The avatar shows the first character of the nickname, and an
 * empty nickname gives an empty string.
 */
@Composable
private fun FriendRow(friend: Friend, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(friend.nickname.take(1), size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(friend.nickname, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(
                "@${friend.handle} · ${friend.viewLevel.label}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // todayCount is shown as-is; for 2 it reads "今天 2 餐".
        Text(
            "今天 ${friend.todayCount} 餐",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Unlike FriendRow, the row itself is not clickable; only the Add button calls onAdd.
 */
@Composable
private fun ResultRow(account: Account, onAdd: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(account.nickname.take(1), size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(account.nickname, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Text("@${account.handle}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        TextButton(onClick = onAdd) { Text("添加") }
    }
}
