package com.solbevio.meallog.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.domain.model.ComboRec
import com.solbevio.meallog.domain.model.FoodGroupRec
import java.util.Locale

/**
 * 饮食推荐：按目标推荐的食材分组，以及一餐的搭配组合。
 */
@Composable
fun RecommendScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as MealLogApp).container }
    val viewModel: RecommendViewModel = viewModel { RecommendViewModel(container) }
    val data by viewModel.data.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
            Text(
                "饮食推荐",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = viewModel::load, enabled = !loading) { Text(if (loading) "加载中…" else "刷新") }
        }

        error?.let {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::load, enabled = !loading) { Text("重试") }
            }
        }

        val rec = data
        if (rec == null) {
            if (loading) {
                Text(
                    "正在挑…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(20.dp),
                )
            }
        } else {
            if (rec.warnings.isNotEmpty()) {
                RecCard {
                    Text("提示", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                    rec.warnings.forEach {
                        Text("· $it", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            if (rec.combos.isNotEmpty()) {
                SectionTitle("一餐组合")
                rec.combos.forEach { ComboCard(it) }
            }
            if (rec.groups.isNotEmpty()) {
                SectionTitle("推荐食材")
                rec.groups.forEach { GroupCard(it) }
            }
            if (rec.combos.isEmpty() && rec.groups.isEmpty() && rec.warnings.isEmpty()) {
                Text(
                    "暂时没有推荐",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(20.dp),
                )
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun ComboCard(c: ComboRec) {
    RecCard {
        Text(
            "${c.mealLabel} · ${c.title}" + (if (c.tag.isNotBlank()) "（${c.tag}）" else ""),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            "${c.kcal.label} kcal · 蛋白 ${c.protein.label} g",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        val delta = if (c.delta > 0) "+${c.delta}" else "${c.delta}"
        Text(
            "目标 ${c.targetKcal} kcal · 差 $delta kcal",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(4.dp))
        c.items.forEach { i ->
            Text(
                "${i.name} ${i.grams} g" + (if (i.cooking.isNotBlank()) "（${i.cooking}）" else "") +
                    " · ${i.kcal} kcal · 蛋白 ${fmt(i.protein)} g",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun GroupCard(g: FoodGroupRec) {
    RecCard {
        Text(g.label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        g.items.forEach { f ->
            Spacer(Modifier.height(6.dp))
            Text(
                f.name + (if (f.note.isNotBlank()) "（${f.note}）" else ""),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "一份 ${f.grams} g · ${f.servingKcal} kcal · 蛋白 ${fmt(f.servingProtein)} g",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                "每 100 g：${f.per100Kcal} kcal · 蛋白 ${fmt(f.per100Protein)} · 脂肪 ${fmt(f.per100Fat)} · 碳水 ${fmt(f.per100Carb)} g",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

private fun fmt(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.ROOT, "%.1f", v)

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 2.dp),
    )
}

@Composable
private fun RecCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(14.dp),
        content = content,
    )
}
