/*
 * Shows friends' meals for today, optionally narrowed to one handle, from a FriendFeedViewModel
 * built from the application container. The screen collects four view-model flows (items, loading,
 * error, toast) and draws a header, a self-clearing notice, an error line and a lazy list of
 * cards. Each FeedCard keeps its own draft comment kind and text per meal and passes them to
 * sendComment, which reports success back through a Boolean callback. FeedPhoto fetches and
 * decodes each image on the IO dispatcher through loadBitmap and shows a plain placeholder until
 * an image arrives or when none can be loaded.
 */
package com.solbevio.meallog.ui.feed

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.FeedItem
import com.solbevio.meallog.ui.theme.moodColor
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared 24-hour formatter for card times, so a meal eaten at 7:05 pm shows as 19:05.
 * DateTimeFormatter is immutable, so one instance serves every card.
 */
private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * 好友动态：今天的餐（可只看某个好友），每条可以锐评 / 鼓励 / 监督。
 */
@Composable
fun FriendFeedScreen(handle: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // The container is read once and remembered, so recompositions skip the lookup. The cast
    // assumes the application class is MealLogApp and throws if it is not.
    val container = remember { (context.applicationContext as MealLogApp).container }
    // The initializer runs only when no FriendFeedViewModel exists yet for this owner. Later
    // recompositions reuse the first instance, so a different handle passed to the same owner does
    // not rebuild it.
    val viewModel: FriendFeedViewModel = viewModel { FriendFeedViewModel(container, handle) }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes with the latest value.
    val items by viewModel.items.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()

    // 提示 3 秒后清掉
    LaunchedEffect(toast) {
        // The effect is keyed on the toast value, so a new message cancels the running wait and
        // starts a fresh 3 seconds. Only the newest message is cleared, and a null toast does
        // nothing.
        if (toast != null) {
            delay(3000)
            viewModel.clearToast()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
            }
            // A null or blank handle falls back to the generic feed title; otherwise the title
            // names that friend.
            Text(
                if (handle.isNullOrBlank()) "好友动态" else "@$handle 的今天",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            // The button is disabled while loading, so a second refresh cannot start while one is
            // still shown as in progress.
            TextButton(onClick = { viewModel.refresh() }, enabled = !loading) {
                Text(if (loading) "加载中…" else "刷新")
            }
        }

        // The notice can also be dismissed early by tapping it. clickable comes before the inner
        // padding, so the whole tinted area is the tap target.
        toast?.let { text ->
            Text(
                text,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                    .clickable { viewModel.clearToast() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        error?.let { text ->
            Text(
                text,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            )
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // The empty-state line appears only when nothing is loading and no error is shown. An
            // empty list during a fetch or after a failure therefore shows no "nothing today"
            // text.
            if (items.isEmpty() && !loading && error == null) {
                item {
                    Text(
                        "今天还没有动态",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(20.dp),
                    )
                }
            }
            // Items are keyed by mealId so each card keeps its saveable draft when the list
            // changes. LazyColumn throws if two items share a key.
            items(items, key = { it.mealId }) { item ->
                FeedCard(item, onSend = { kind, text, onResult -> viewModel.sendComment(item.mealId, kind, text, onResult) })
            }
            item { Spacer(Modifier.height(40.dp)) }
        }
    }
}

/**
 * The draft state is keyed on mealId, so it resets to defaults if this slot later shows a
 * different meal. kind and text survive recreation through rememberSaveable. sending uses plain
 * remember, so it returns to false after recreation.
 */
@Composable
private fun FeedCard(item: FeedItem, onSend: (CommentKind, String, (Boolean) -> Unit) -> Unit) {
    var kind by rememberSaveable(item.mealId) { mutableStateOf(CommentKind.ENCOURAGE) }
    var text by rememberSaveable(item.mealId) { mutableStateOf("") }
    var sending by remember(item.mealId) { mutableStateOf(false) }

    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                item.nickname,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${item.type.label} · ${TIME_FORMAT.format(item.eatenAt.atZone(ZoneId.systemDefault()))}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item.mood?.let { mood ->
            Text(mood.label, style = MaterialTheme.typography.labelMedium, color = moodColor(mood))
        }
        Spacer(Modifier.height(8.dp))
        FeedPhoto(item.photoUrl, item.clear)

        Spacer(Modifier.height(10.dp))
        Row {
            // One chip is drawn per CommentKind entry, in declaration order. Picking a chip only
            // changes the local kind; nothing is sent until the button is pressed.
            CommentKind.entries.forEach { k ->
                FilterChip(
                    selected = kind == k,
                    onClick = { kind = k },
                    label = { Text(k.label) },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("说点什么（${kind.label}）") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The trimmed text is sent, and sending disables the button until the callback runs.
            // The field is cleared only when ok is true, so a failed comment stays in place for a
            // retry. Whitespace-only input keeps the button disabled.
            Button(
                onClick = {
                    sending = true
                    onSend(kind, text.trim()) { ok ->
                        sending = false
                        if (ok) text = ""
                    }
                },
                enabled = !sending && text.isNotBlank(),
            ) { Text("发送") }
        }
    }
}

/** 照片：后台线程拉图解码，朦胧的照片上标一句；没有照片或加载失败时是一块纯色占位。 */
@Composable
private fun FeedPhoto(url: String?, clear: Boolean) {
    // produceState restarts whenever url changes. It starts at null, so the placeholder shows
    // until decoding finishes, and a null url makes no request at all.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = if (url == null) null else withContext(Dispatchers.IO) { loadBitmap(url) }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the fixed 180dp box, trimming whichever axis overflows.
        bitmap?.let { Image(it, contentDescription = "餐照", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
        // The caption is drawn whenever clear is false, whether or not a bitmap has loaded, and
        // sits over the centre of the image.
        if (!clear) {
            Text(
                "照片朦胧中",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)).padding(horizontal = 6.dp),
            )
        }
    }
}

/**
 * runCatching turns any failure into null: a malformed URL, a non-HTTP connection failing the
 * cast, a timeout or an HTTP error thrown by inputStream. decodeStream also returns null for data
 * it cannot decode. The call blocks, so FeedPhoto runs it on Dispatchers.IO.
 */
private fun loadBitmap(url: String): ImageBitmap? = runCatching {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        // These cap the connect wait at 10 s and the read wait at 15 s. HttpURLConnection's
        // default of 0 would wait indefinitely.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.inputStream.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    } finally {
        // Running disconnect in finally releases the connection even when reading or decoding
        // throws.
        conn.disconnect()
    }
}.getOrNull()
