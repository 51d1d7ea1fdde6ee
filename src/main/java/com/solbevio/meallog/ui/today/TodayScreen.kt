/*
 * Shows one day's meal log: a top bar for moving between days, an intake card that compares the
 * totals with coach targets, and one card per entry in state.slots. The app container is taken
 * from the application context and passed, with the date parameter, to TodayViewModel's factory,
 * whose state flow drives everything drawn. Date changes go through goPrevious, goNext and goToday
 * on the view model. Taps on a slot header, a meal row or an add row are handed up through the
 * callbacks as the day's ISO date with the meal type, the meal id, or the meal type. On each
 * ON_RESUME the view model is asked to refresh its targets if they are stale.
 */
package com.solbevio.meallog.ui.today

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.ui.component.Thumb
import com.solbevio.meallog.ui.theme.IosGreen
import com.solbevio.meallog.ui.theme.IosOrange
import com.solbevio.meallog.ui.theme.IosRed
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 今天（或某一天）：日期切换、摄入对目标、按餐型分的时段卡片。
 */
@Composable
fun TodayScreen(
    onOpenCapture: (MealType) -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenGroup: (String, MealType) -> Unit,
    onOpenCoach: () -> Unit,
    date: LocalDate = LocalDate.now(),
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // remember keeps the lookup to one per composition; the cast throws ClassCastException if the
    // application is not MealLogApp.
    val container = remember { (context.applicationContext as MealLogApp).container }
    // viewModel() returns the instance already stored for this owner and key without calling the
    // factory, so the date argument only counts when the view model is first created.
    val vm: TodayViewModel = viewModel(factory = TodayViewModel.factoryFor(container, date))
    val state by vm.state.collectAsStateWithLifecycle()

    // 每次回到这一页时，目标过期了就重新拉。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshTargetsIfStale() }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // 顶栏：返回（可选）、日期切换、教练入口
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 12.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when the caller passes onBack.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                }
            }
            // 日期只占剩下的宽度，放不下就省略，按钮都保持原宽。
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.goPrevious() }) {
                    Icon(Icons.Outlined.ChevronLeft, contentDescription = "前一天")
                }
                // weight(1f, fill = false) lets the label shrink when space is short, but keeps it
                // at its text width otherwise, so the next arrow sits right after the date.
                Text(
                    state.dateLabel,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Disabled on today, so this arrow can never step past the current day.
                IconButton(onClick = { vm.goNext() }, enabled = !state.isToday) {
                    Icon(Icons.Outlined.ChevronRight, contentDescription = "后一天")
                }
            }
            // The jump-back button appears only when another day is shown.
            if (!state.isToday) {
                TextButton(onClick = { vm.goToday() }) { Text("回到今天") }
            }
            TextButton(onClick = onOpenCoach) { Text("教练") }
        }
        // weight(1f) gives the scrolling area only the height left under the top bar, so the bar
        // stays fixed while the cards scroll.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(8.dp))
            IntakeCard(state, onOpenCoach)

            state.slots.forEach { slot ->
                Spacer(Modifier.height(14.dp))
                SlotCard(
                    slot = slot,
                    onHeader = { onOpenGroup(state.dateIso, slot.type) },
                    onMeal = onOpenDetail,
                    onAdd = { onOpenCapture(slot.type) },
                )
            }
            Spacer(Modifier.height(110.dp))
        }
    }
}

/** 摄入 vs 教练目标。 */
@Composable
private fun IntakeCard(state: TodayUiState, onOpenCoach: () -> Unit) {
    // t.isReady gates every target: when it is false, kcal shows without "/ target", each macro
    // gets a null target, and the link to the coach appears.
    val t = state.targets
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        Text(
            if (state.isToday) "今日摄入" else "当天摄入",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        // Example: an intake label of 520 with ready targets of 1800 gives "520 / 1800 kcal"; a
        // null intake with no targets gives "— kcal".
        Text(
            "${state.intakeKcal?.label ?: "—"}" + if (t.isReady) " / ${t.kcal} kcal" else " kcal",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(6.dp))
        Row {
            // takeIf passes the target number only when the targets are ready; otherwise MacroText
            // gets null and leaves out the "/target" part.
            MacroText("蛋白", state.intakeProtein, t.protein.takeIf { t.isReady }, Modifier.weight(1f))
            MacroText("脂肪", state.intakeFat, t.fat.takeIf { t.isReady }, Modifier.weight(1f))
            MacroText("碳水", state.intakeCarb, t.carb.takeIf { t.isReady }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "${state.typeCount} 餐 · ${state.mealCount} 条 · 已分析 ${state.analyzedCount} · ${state.photoCount} 条带图",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (!t.isReady) {
            Spacer(Modifier.height(6.dp))
            Text(
                "还没有目标，去找教练对齐",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable(onClick = onOpenCoach),
            )
        }
    }
}

@Composable
private fun MacroText(label: String, intake: NutrientRange?, target: Int?, modifier: Modifier) {
    // Example: 蛋白 with an intake label of 30 and a target of 90 gives "蛋白 30/90g"; with no target
    // it gives "蛋白 30g", and with a null intake "蛋白 —g".
    Text(
        "$label ${intake?.label ?: "—"}" + (target?.let { "/$it" } ?: "") + "g",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = modifier,
    )
}

/** 一个餐型的时段卡：头部点开整餐，每条点开详情，最后是「添加」。 */
@Composable
private fun SlotCard(slot: MealSlotUi, onHeader: () -> Unit, onMeal: (String) -> Unit, onAdd: () -> Unit) {
    // alpha comes before clip and background, so for future slots the whole card, surface
    // included, is drawn at half opacity.
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .alpha(if (slot.isFuture) 0.5f else 1f)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // The header has its own clickable, separate from the meal rows and the add row, so each
        // area triggers only its own callback.
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onHeader)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(slot.type.label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (slot.count == 0 || slot.firstTime == slot.lastTime) slot.firstTime else "${slot.firstTime}–${slot.lastTime}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                val verdict = slot.verdictLabel
                if (!verdict.isNullOrBlank()) {
                    // toneColor turns "bad" into red and "warn" into orange; any other tone, null
                    // included, becomes green.
                    Text(verdict, style = MaterialTheme.typography.labelMedium, color = toneColor(slot.verdictTone))
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                buildString {
                    append(if (slot.count == 0) "还没记" else "${slot.count} 条")
                    if (slot.photoCount > 0) append(" · ${slot.photoCount} 张图")
                    // The kcal part is added only when slot.kcal is non-null, so an empty or
                    // unanalyzed slot shows just the count and photos.
                    slot.kcal?.let { append(" · 约 ${it.label} kcal") }
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A non-null slot.notice always wins; only without one does a pending analysis show
            // "还没算", and otherwise no line is shown.
            val notice = slot.notice ?: if (slot.pendingAnalysis) "还没算" else null
            if (notice != null) {
                Spacer(Modifier.height(2.dp))
                Text(notice, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
        }
        // A divider goes above each meal, and one more above the add row, so the add row is set
        // apart from the header even when there are no meals.
        slot.meals.forEach { meal ->
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
            )
            MealRow(meal) { onMeal(meal.id) }
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
        )
        Text(
            "添加${slot.type.label}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onAdd)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
    }
}

/**
 * A 24-hour hours:minutes pattern, built once at file level and shared by every row.
 */
private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun MealRow(meal: Meal, onClick: () -> Unit) {
    // Falls back in order: a non-blank note, then the AI labels joined with "、", then a photo
    // count when there is a photo, otherwise "手动记录". For example, no note and labels [米饭, 青菜] give
    // "米饭、青菜".
    val summary = meal.detail.note?.takeIf { it.isNotBlank() }
        ?: meal.aiLabels.takeIf { it.isNotEmpty() }?.joinToString("、")
        ?: if (meal.hasPhoto) "${meal.attachments.size} 张图" else "手动记录"
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without a photo start straight with the time, with no thumbnail or spacer.
        if (meal.hasPhoto) {
            Thumb(meal)
            Spacer(Modifier.width(12.dp))
        }
        Text(
            timeFmt.format(meal.eatenAt.atZone(ZoneId.systemDefault())),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the summary all the remaining width and pushes the optional mood label
        // to the far end.
        Text(summary, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
        meal.mood?.let {
            Text(it.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun toneColor(tone: String?): Color = when (tone) {
    "bad" -> IosRed
    "warn" -> IosOrange
    else -> IosGreen
}
