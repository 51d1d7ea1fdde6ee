/*
 * Shows one meal group, meaning a single meal type on a single day. The date and type route
 * strings are parsed, and only valid values reach GroupContent. GroupContent gets a
 * MealGroupViewModel keyed by day and type and collects its meals, per-meal nutrition, whole-meal
 * analysis, targets and status flags, then lays them out in sections. Tapping a row opens its
 * detail by meal id. The last button marks the next capture as a new meal and then navigates to
 * capture with the same type.
 */
package com.solbevio.meallog.ui.group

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
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Nutrients
import com.solbevio.meallog.ui.capture.CaptureViewModel
import com.solbevio.meallog.ui.component.CoachVerdict
import com.solbevio.meallog.ui.component.Section
import com.solbevio.meallog.ui.component.Thumb
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 一个餐组（某天的某一餐）：名下各条记录、整餐分析、本餐目标、再记一条。
 *
 * [date] 是 ISO 日期（yyyy-MM-dd），[type] 是 MealType.name；解析不了就提示找不到。
 */
@Composable
fun MealGroupScreen(
    date: String,
    type: String,
    onBack: () -> Unit,
    onDetailClick: (String) -> Unit,
    onMealTypeSelected: (MealType) -> Unit,
) {
    // A date string that fails to parse becomes null instead of throwing. remember keyed on date
    // re-parses only when the argument changes.
    val day = remember(date) { runCatching { LocalDate.parse(date) }.getOrNull() }
    // The type must exactly match an enum name, case included; anything else gives null.
    val mealType = remember(type) { MealType.entries.firstOrNull { it.name == type } }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
            // The month and day are shown without leading zeros. The generic title is used
            // whenever either value failed to parse.
            Text(
                if (day != null && mealType != null) "${day.monthValue}月${day.dayOfMonth}日 · ${mealType.label}" else "餐组",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // If either value is null, the not-found message is shown, so GroupContent never
            // receives a null day or type.
            if (day == null || mealType == null) {
                Text(
                    "找不到这一餐",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                GroupContent(day, mealType, onDetailClick, onMealTypeSelected)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun GroupContent(
    day: LocalDate,
    type: MealType,
    onDetailClick: (String) -> Unit,
    onMealTypeSelected: (MealType) -> Unit,
) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MealLogApp).container }
    // The explicit key includes the day and type, so each group opened under the same owner gets
    // its own view model instead of reusing the first one created.
    val vm: MealGroupViewModel = viewModel(key = "group:$day:${type.name}") { MealGroupViewModel(container, day, type) }
    val meals by vm.meals.collectAsStateWithLifecycle()
    val perMeal by vm.perMeal.collectAsStateWithLifecycle()
    val group by vm.groupNutrition.collectAsStateWithLifecycle()
    val targets by vm.targets.collectAsStateWithLifecycle()
    val analyzing by vm.analyzing.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val stale by vm.stale.collectAsStateWithLifecycle()
    // targetNutrients() 读的是当前目标，目标一变就重算。
    val target = remember(targets) { vm.targetNutrients() }

    Section("${meals.size} 条记录") {
        if (meals.isEmpty()) {
            Text("这一餐还没有记录", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A divider is drawn only before the second and later rows. A missing perMeal entry passes
        // null, and the row then shows its fallbacks.
        meals.forEachIndexed { i, meal ->
            if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
            MealRow(meal, perMeal[meal.id]) { onDetailClick(meal.id) }
        }
    }

    Section("整餐分析") {
        // Copying the delegated state into a local val lets the null check smart-cast g.
        val g = group
        if (g == null) {
            Text("还没做整餐分析", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            GroupNutrition(g)
        }
        // The stale hint can appear together with an existing analysis; it does not hide it.
        if (stale) {
            Spacer(Modifier.height(6.dp))
            Text("记录有变动，整餐分析可能过时了，重新分析一下", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        }
        error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(10.dp))
        // Analysis is blocked while one is running and when the group has no meals. The label
        // depends on the state: progress text while analyzing, "分析整餐" with no result yet,
        // otherwise "重新分析整餐".
        Button(onClick = { vm.analyze() }, enabled = !analyzing && meals.isNotEmpty()) {
            Text(if (analyzing) "分析中…" else if (g == null) "分析整餐" else "重新分析整餐")
        }
    }

    Section("本餐目标") {
        if (target == null) {
            Text("教练还没给这一餐定目标", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Text(nutrientsLine(target), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        }
    }

    // The new-meal flag is set before navigation, so it is already in place when the capture
    // screen opens.
    OutlinedButton(
        onClick = {
            // 从这里再记一条就另起一餐，不并进上一条。
            CaptureViewModel.expectNewMeal(type)
            onMealTypeSelected(type)
        },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth(),
    ) { Text("再记一条${type.label}") }
}

/**
 * 24-hour clock for row times, the same pattern as the feed cards.
 */
private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Used for both the coach target and the group total, with each value rendered through its own
 * label.
 */
private fun nutrientsLine(n: Nutrients): String =
    "${n.kcal.label} kcal · 蛋白 ${n.protein.label}g · 脂肪 ${n.fat.label}g · 碳水 ${n.carb.label}g"

@Composable
private fun MealRow(meal: Meal, nutrition: MealNutrition?, onClick: () -> Unit) {
    // The summary takes the first usable value in this order: a non-blank dish name, then a
    // non-blank note, then the AI labels joined with "、", then the attachment count if there is a
    // photo, else "手动记录". For example, a blank dish, a null note and labels rice and egg give
    // "rice、egg".
    val summary = nutrition?.dish?.takeIf { it.isNotBlank() }
        ?: meal.detail.note?.takeIf { it.isNotBlank() }
        ?: meal.aiLabels.takeIf { it.isNotEmpty() }?.joinToString("、")
        ?: if (meal.hasPhoto) "${meal.attachments.size} 张图" else "手动记录"
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(meal)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(summary, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(
                timeFmt.format(meal.eatenAt.atZone(ZoneId.systemDefault())),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // kcal is shown only when nutrition exists and hasResult is true; otherwise the row reads
        // "未分析".
        Text(
            nutrition?.takeIf { it.hasResult }?.let { "${it.total.kcal.label} kcal" } ?: "未分析",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun GroupNutrition(n: MealNutrition) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The dish heading is skipped when blank, and the total line is always shown, prefixed with
    // "约".
    if (n.dish.isNotBlank()) Text(n.dish, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    Text("约 " + nutrientsLine(n.total), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
    // Each item gets its own line, and estimated items carry the "（估）" suffix.
    n.items.forEach { item ->
        Text(
            "${item.name} ${item.kcal.label} kcal" + if (item.isEstimated) "（估）" else "",
            style = MaterialTheme.typography.labelMedium,
            color = muted,
        )
    }
    // Unresolved names are joined into one line, which is shown only when there are any.
    if (n.unresolved.isNotEmpty()) Text(n.unresolved.joinToString("、"), style = MaterialTheme.typography.labelMedium, color = muted)
    CoachVerdict(n)
}
