/*
 * Draws a floating circular assistant button over its whole container, lets the user drag it
 * inside a computed safe rectangle, springs it to the nearer side on release, and gently pulses
 * its scale while idle. The position is held as a 0..1 ratio anchor in Compose state. The offset
 * lambda maps that anchor to pixels through toAbsolute, and dragging and the spring write it back
 * through toRatio. On release the target ratio is saved to SharedPreferences, and it is read back
 * the next time the button enters composition. Because positions are ratios, they stay valid when
 * the bounds change.
 */
package com.solbevio.meallog.ui.assistant

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.solbevio.meallog.ui.theme.Ember
import com.solbevio.meallog.ui.theme.EmberDeep
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Public so that callers can find the button through testTag.
 */
const val ASSISTANT_BUBBLE_TAG = "assistant_bubble"

/** 悬浮球直径 / 距屏幕内容区左右、下缘的安全边距。 */
private val BALL_SIZE = 56.dp
private val EDGE_MARGIN = 12.dp

/** 距状态栏的间隙、底部 Tab 栏高度与底部间隙。 */
private val TOP_GAP = 80.dp
private val TAB_BAR_HEIGHT = 56.dp
private val BOTTOM_GAP = 88.dp

/**
 * Stored values are ratios in 0..1, not pixels, so a saved position still fits a screen of a
 * different size.
 */
private const val PREFS_NAME = "meallog_assistant"
private const val KEY_X = "bubble_x"
private const val KEY_Y = "bubble_y"

/**
 * 全局可拖拽 + 吸边 + 松手回弹 + 待机呼吸的悬浮 AI 助手球。
 *
 * 位置以「归一化比例 (0..1)」持久化，旋转/横竖屏后按新可用区域重新映射（见 [BoxWithConstraints]）。
 */
@Composable
fun AssistantBubble(
    visible: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early drops all remembered state, so when the button is shown again, its anchor is
    // reloaded from the preferences.
    if (!visible) return

    val context = LocalContext.current
    val density = LocalDensity.current
    val prefs = remember(context) { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // 无有效记录时默认落在右下角 (1,1)。
    val initial = remember(prefs) {
        // -1 marks a missing value: a negative, NaN or infinite value falls back to the
        // bottom-right corner. A valid pair such as (0.3, 1.4) is clamped to (0.3, 1).
        val x = prefs.getFloat(KEY_X, -1f)
        val y = prefs.getFloat(KEY_Y, -1f)
        val valid = x.isFinite() && y.isFinite() && x >= 0f && y >= 0f
        if (valid) Offset(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f)) else Offset(1f, 1f)
    }
    // 比例锚点状态，按当前可用区域映射为像素位置。
    val anchor = remember { mutableStateOf(initial) }

    val ballPx = with(density) { BALL_SIZE.toPx() }
    val marginPx = with(density) { EDGE_MARGIN.toPx() }
    val topGapPx = with(density) { TOP_GAP.toPx() }
    val tabBarPx = with(density) { TAB_BAR_HEIGHT.toPx() }
    val bottomGapPx = with(density) { BOTTOM_GAP.toPx() }
    // Insets are read during composition, so a change in system bar size recomposes and moves the
    // bounds.
    val statusBarPx = with(density) { WindowInsets.statusBars.asPaddingValues().calculateTopPadding().toPx() }
    val navBarPx = with(density) { WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().toPx() }

    // 占满整个容器以取得可用区域；球用 offset 定位。
    BoxWithConstraints(modifier.fillMaxSize()) {
        val cW = constraints.maxWidth.toFloat()
        val cH = constraints.maxHeight.toFloat()

        // 安全区（绝对像素边界）：左右留边距，顶部 = 状态栏 + 间隙，
        // 底部 = 导航栏、底栏与间隙之上。
        val minX = marginPx
        // When the container is narrower than the ball plus both margins, maxX collapses onto minX
        // instead of falling below it.
        val maxX = (cW - ballPx - marginPx).coerceAtLeast(minX)
        // TOP_GAP is larger than EDGE_MARGIN, so in practice minY is the status bar plus 80dp.
        val minY = (statusBarPx + topGapPx).coerceAtLeast(statusBarPx + marginPx)
        val bottomLimit = (cH - navBarPx - tabBarPx - bottomGapPx - ballPx).coerceAtLeast(minY)
        // The bottom bound is the tighter of the two limits. Example at density 1 with cH 2000,
        // navigation bar 40: bottomLimit = 2000-40-56-88-56 = 1760, the plain margin limit =
        // 2000-56-12 = 1932, so maxY = 1760.
        val maxY = bottomLimit.coerceAtMost((cH - ballPx - marginPx).coerceAtLeast(minY))

        // 待机呼吸：循环缩放。
        val infinite = rememberInfiniteTransition(label = "assistant_bubble_breath")
        // Scale runs 1 to 1.06 over 2400 ms and back in reverse, forever.
        val scale by infinite.animateFloat(
            initialValue = 1f,
            targetValue = 1.06f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "assistant_bubble_scale",
        )

        Box(
            modifier = Modifier
                .offset {
                    // anchor is read inside the placement lambda, so each drag or spring frame
                    // only re-places the ball; it does not recompose.
                    val abs = toAbsolute(minX, maxX, minY, maxY, anchor.value)
                    // 四舍五入成整数像素。
                    IntOffset(abs.x.roundToInt(), abs.y.roundToInt())
                }
                .size(BALL_SIZE)
                // 仅改变绘制变换，不触发重新布局。
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .shadow(elevation = 12.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Ember, EmberDeep)))
                .clickable(onClick = onClick, role = Role.Button)
                .semantics(mergeDescendants = false) {
                    contentDescription = "饭记小助手"
                }
                .testTag(ASSISTANT_BUBBLE_TAG)
                .pointerInput(minX, maxX, minY, maxY) {
                    // 边界变化（旋转/横竖屏）时手势重启；位置始终由比例锚点映射。
                    coroutineScope {
                        // Shared across gestures in this scope, so the next press can cancel a
                        // spring that is still running.
                        var settle: Job? = null
                        awaitEachGesture {
                            // The down is accepted even when another handler has already consumed
                            // it.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // 新手势打断仍在进行的回弹
                            settle?.cancel()
                            // Starts from where the ball is drawn now, including a point partway
                            // through a spring.
                            var current = toAbsolute(minX, maxX, minY, maxY, anchor.value)
                            val tracker = VelocityTracker().apply {
                                // Positions are recorded in container space (ball origin plus
                                // local touch point). Local points alone barely change while the
                                // ball follows the finger.
                                addPosition(down.uptimeMillis, current + down.position)
                            }
                            val touchSlop = viewConfiguration.touchSlop
                            var totalDrag = 0f // 累计位移；超过 slop 才判定为「拖拽」
                            var dragging = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // The loop ends when the tracked pointer disappears or lifts.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) break
                                val delta = change.positionChange()
                                tracker.addPosition(change.uptimeMillis, current + change.position)
                                if (!dragging) {
                                    // Slop compares accumulated path length, not net displacement.
                                    // With a slop of 8, moves of 5 then 4 reach 9, and dragging
                                    // starts on that event, which already applies its delta.
                                    totalDrag += delta.getDistance()
                                    if (totalDrag > touchSlop) dragging = true
                                }
                                if (dragging) {
                                    change.consume()
                                    // 跟随手指，夹在安全区内
                                    current = Offset(
                                        (current.x + delta.x).coerceIn(minX, maxX),
                                        (current.y + delta.y).coerceIn(minY, maxY),
                                    )
                                    // The anchor is written as a ratio so that a bounds change
                                    // mid-drag keeps the relative spot.
                                    anchor.value = toRatio(minX, maxX, minY, maxY, current)
                                }
                            }
                            if (!dragging) return@awaitEachGesture // 未达拖拽阈值 → 交给点击（clickable）

                            // 松手 → 按抛掷速度估算落点，以球心相对容器中线决定吸左/右，
                            // 以 spring 回弹贴边。
                            val v = tracker.calculateVelocity()
                            // VelocityTracker gives pixels per second, so k acts as a projection
                            // time. Example: x 300, v.x -2000 gives a projected x of 60; the
                            // centre, 60+28 = 88, is left of half of 1080, so the ball snaps to
                            // minX.
                            val k = 0.12f
                            val projectedX = current.x + v.x * k
                            val snapX = if (projectedX + ballPx / 2f < cW / 2f) minX else maxX
                            // Y 也用安全区夹取
                            val targetAbs = Offset(snapX, (current.y + v.y * k).coerceIn(minY, maxY))
                            // 持久化目标位置（无需等到动画终点）
                            persist(prefs, toRatio(minX, maxX, minY, maxY, targetAbs))
                            val from = current
                            settle = launch {
                                // The spring starts at the release point with the fling velocity,
                                // so the motion continues without a jump.
                                val offset = Animatable(from, Offset.VectorConverter)
                                offset.animateTo(
                                    targetAbs,
                                    spring<Offset>(
                                        dampingRatio = Spring.DampingRatioLowBouncy,
                                        stiffness = Spring.StiffnessMedium,
                                    ),
                                    initialVelocity = Offset(v.x, v.y),
                                ) {
                                    // The low-bouncy spring can overshoot past minX or maxX.
                                    // toRatio clamps every frame, so the drawn ball stops at the
                                    // bound.
                                    anchor.value = toRatio(minX, maxX, minY, maxY, value)
                                }
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Decorative; the surrounding Box semantics supply the spoken label.
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = Color.White,
            )
        }
    }
}

/** 比例锚点 (0..1, 0..1) → 屏幕绝对像素，夹紧到安全范围。 */
private fun toAbsolute(minX: Float, maxX: Float, minY: Float, maxY: Float, ratio: Offset): Offset {
    // Linear mapping: with minX 12 and maxX 1012, a ratio of 0.5 gives 512.
    val x = (ratio.x.coerceIn(0f, 1f) * (maxX - minX) + minX).coerceIn(minX, maxX)
    val y = (ratio.y.coerceIn(0f, 1f) * (maxY - minY) + minY).coerceIn(minY, maxY)
    return Offset(x, y)
}

/** 绝对像素 → 安全区内的比例锚点 (0..1)。 */
private fun toRatio(minX: Float, maxX: Float, minY: Float, maxY: Float, position: Offset): Offset {
    // Inverse of toAbsolute, for positions inside the same bounds. A bound with no room gives 0.
    val rx = if (maxX > minX) ((position.x - minX) / (maxX - minX)).coerceIn(0f, 1f) else 0f
    // When a side has no room (max equals min), the ratio is 0 so that it never divides by zero.
    val ry = if (maxY > minY) ((position.y - minY) / (maxY - minY)).coerceIn(0f, 1f) else 0f
    return Offset(rx, ry)
}

/**
 * Clamps again before writing. apply() updates the in-memory preferences at once and writes to
 * disk in the background.
 */
private fun persist(prefs: SharedPreferences, anchor: Offset) {
    prefs.edit()
        .putFloat(KEY_X, anchor.x.coerceIn(0f, 1f))
        .putFloat(KEY_Y, anchor.y.coerceIn(0f, 1f))
        .apply()
}
