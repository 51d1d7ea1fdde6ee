/*
 * Renders the summary page as one scrolling column: a month calendar card, a coach review card and
 * a button to the recommendations page. Every value comes from SummaryViewModel flows, and user
 * actions go back as calls. The arrows call shiftMonth, the chips call setWindow, and retry calls
 * loadReview. A tapped calendar day is passed up through onOpenDay. The calendar is built
 * Monday-first from the month value alone, and datesWithMeals only decides which days are tinted.
 */
package com.solbevio.meallog.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.domain.model.CoachReview
import java.time.LocalDate

/**
 * Column headers run Monday to Sunday, which matches the lead count below because ISO
 * dayOfWeek.value is 1 for Monday and 7 for Sunday.
 */
private val WEEK_HEADER = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 总结：月历（有记录的日子点亮，点一天进单日）、本月餐数、教练复盘（近 7 天 / 近 30 天 / 本月）和推荐入口。
 */
@Composable
fun SummaryScreen(
    onOpenDay: (LocalDate) -> Unit,
    onOpenRecommend: () -> Unit,
    viewModel: SummaryViewModel = viewModel(factory = SummaryViewModel.Factory),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection stops while the
    // screen is below STARTED and any new value recomposes the page.
    val month by viewModel.month.collectAsStateWithLifecycle()
    val window by viewModel.window.collectAsStateWithLifecycle()
    val review by viewModel.review.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val dates by viewModel.datesWithMeals.collectAsStateWithLifecycle()
    val mealCount by viewModel.mealCount.collectAsStateWithLifecycle()
    // Read again on every recomposition, and used only to pick the text color of today's cell when
    // that day has no meals.
    val today = LocalDate.now()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "总结",
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp),
        )
        Spacer(Modifier.height(14.dp))

        // 月历
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both arrows only call shiftMonth with -1 or +1; the label, the meal count and
                // the grid all recompose from the new month value.
                IconButton(onClick = { viewModel.shiftMonth(-1) }) {
                    Icon(Icons.Outlined.ChevronLeft, contentDescription = "上个月")
                }
                Text(
                    "${month.year}年${month.monthValue}月",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { viewModel.shiftMonth(1) }) {
                    Icon(Icons.Outlined.ChevronRight, contentDescription = "下个月")
                }
            }
            Text(
                "本月记录 $mealCount 餐",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp, bottom = 8.dp),
            )
            Row(Modifier.fillMaxWidth()) {
                WEEK_HEADER.forEach {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // 周一开头：前面空 (dayOfWeek - 1) 格
            val lead = month.atDay(1).dayOfWeek.value - 1
            // Example: in a month whose 1st is a Wednesday, dayOfWeek.value is 3, so lead is 2 and
            // the list starts with two nulls; a 31-day month then has 33 cells.
            val cells = (List(lead) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) })
            // chunked(7) leaves the last week shorter (33 cells give four rows of 7 and one of 5);
            // getOrNull fills the missing slots with null so every row keeps seven equal columns.
            cells.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth()) {
                    (0 until 7).forEach { i ->
                        val date = week.getOrNull(i)
                        // The outer Box is drawn even for null cells, and aspectRatio(1f) makes
                        // each one square from its weighted width, so the leading and trailing
                        // gaps keep the columns aligned.
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                            if (date != null) {
                                // Membership in dates sets both the tint and the text color, but
                                // every real day stays clickable, including days without meals.
                                val has = date in dates
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .clip(CircleShape)
                                        .background(
                                            if (has) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                            else MaterialTheme.colorScheme.surface,
                                        )
                                        .clickable { onOpenDay(date) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "${date.dayOfMonth}",
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = when {
                                            // has is checked first, so today with meals shows in
                                            // primary; only today without meals gets onSurface
                                            // instead of the dimmer variant.
                                            has -> MaterialTheme.colorScheme.primary
                                            date == today -> MaterialTheme.colorScheme.onSurface
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // 复盘
        Card {
            Text("教练复盘", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(8.dp))
            Row {
                // Each pair maps a window value to its label, where 0 means the current month; a
                // chip is selected when the view model's window equals its number.
                listOf(7 to "近 7 天", 30 to "近 30 天", 0 to "本月").forEach { (days, label) ->
                    FilterChip(
                        selected = window == days,
                        onClick = { viewModel.setWindow(days) },
                        label = { Text(label) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
            }
            // Loading, error and review are checked separately, so the loading line, an error with
            // its retry button and an earlier review can all show at once.
            if (loading) Line("复盘中…")
            error?.let { msg ->
                Text(msg, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                // Retry is disabled while loading is true, so this button cannot start another
                // loadReview while one is running.
                TextButton(onClick = { viewModel.loadReview() }, enabled = !loading) { Text("重试") }
            }
            // ReviewBody is a ColumnScope extension, so its lines stack inside the Card's Column.
            review?.let { ReviewBody(it) }
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onOpenRecommend,
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        ) { Text("看看吃什么（饮食推荐）") }
        Spacer(Modifier.height(110.dp))
    }
}

/**
 * Shows the headline and message when they are non-blank. For an empty review it then shows one
 * notice and returns. Otherwise it shows the totals lines, followed by the per-day, positive,
 * issues and next-step sections, and each section is left out when its data is empty.
 */
@Composable
private fun ColumnScope.ReviewBody(r: CoachReview) {
    if (r.headline.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(r.headline, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
    }
    r.message?.takeIf { it.isNotBlank() }?.let { Line(it) }
    // The early return skips all stats and lists, but the headline and message above have already
    // been drawn.
    if (r.empty) {
        Line("这段时间还没有记录，先记几餐再来看")
        return
    }
    Spacer(Modifier.height(6.dp))
    // Values are printed as CoachReview holds them, with no rounding or unit conversion here.
    Line("记录 ${r.loggedDays} / ${r.days} 天 · 共 ${r.meals} 餐")
    Line("日均热量 ${r.avgDayKcal} / 目标 ${r.targetKcal} kcal")
    Line("日均蛋白 ${r.avgDayProtein} / 目标 ${r.targetProtein} g")
    Line("达标率 ${r.onTrackRate}%")
    // In each per-day row, SpaceBetween puts the date string at the left edge and the meals, kcal
    // and protein text at the right edge.
    if (r.perDay.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("每天", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        r.perDay.forEach { d ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(d.date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    "${d.meals} 餐 · ${d.kcal} kcal · 蛋白 ${d.protein} g",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    if (r.positive.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("做得好", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        r.positive.forEach { Line("· $it") }
    }
    if (r.issues.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("要注意", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        r.issues.forEach { Line("· $it") }
    }
    if (r.nextAction.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text("下一步", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Line(r.nextAction)
    }
}

/**
 * One shared body style for review lines and status messages, so they all match.
 */
@Composable
private fun Line(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
}

/**
 * The first 16dp padding comes before clip and background, so it stays as an outer margin; the
 * 12dp padding after background insets the content inside the rounded surface.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp),
        content = content,
    )
}
