/*
 * Renders the coach screen as one scrolling column: a header with back button and busy label, a
 * message banner and error row, then cards for targets, coach questions and editable profile
 * fields. All state comes from CoachProfileViewModel, and each of its flows is collected with
 * lifecycle awareness, so any change triggers recomposition. User actions flow back into the view
 * model: chip taps record answers or drafts, and the submit and save buttons send them. The
 * loading and saving flags disable those buttons so a second request is not started while one is
 * in progress.
 */
package com.solbevio.meallog.ui.coach

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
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
import com.solbevio.meallog.domain.model.CoachField
import com.solbevio.meallog.domain.model.CoachTargets

/**
 * Placeholder for the targets card when targets are missing or not ready. It tells a load in
 * progress apart from a profile that still lacks the inputs needed to compute targets.
 */
@Composable
private fun ColumnScope.TargetsCardLoadingContent(loading: Boolean) {
  Text(
    text = if (loading) "正在算目标…" else "还没有目标：下面补几项，热量和蛋白就出来了",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )
}

/**
 * 私人教练：目标卡、教练追问（选择题）和档案手动微调。
 */
@Composable
fun CoachProfileScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  // remember keeps this lookup from running again on every recomposition. The cast requires the
  // application object to be a MealLogApp; any other application class throws here.
  val container = remember { (context.applicationContext as MealLogApp).container }
  // The factory lambda runs only when no view model exists yet for the current owner. Later
  // recompositions and configuration changes get the same instance, so answers and drafts survive
  // rotation.
  val viewModel: CoachProfileViewModel = viewModel { CoachProfileViewModel(container) }
  val person by viewModel.person.collectAsStateWithLifecycle()
  val loading by viewModel.loading.collectAsStateWithLifecycle()
  val saving by viewModel.saving.collectAsStateWithLifecycle()
  val error by viewModel.error.collectAsStateWithLifecycle()
  val questions by viewModel.questions.collectAsStateWithLifecycle()
  val choices by viewModel.choices.collectAsStateWithLifecycle()
  val draft by viewModel.draft.collectAsStateWithLifecycle()
  val message by viewModel.message.collectAsStateWithLifecycle()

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
        "私人教练",
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.weight(1f),
      )
      // If loading and saving are both true, the label shows saving.
      if (loading || saving) {
        Text(
          if (saving) "保存中…" else "读取中…",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(end = 12.dp),
        )
      }
    }

    // Blank messages are dropped, so an empty string hides the banner exactly like null.
    message?.takeIf { it.isNotBlank() }?.let {
      Text(
        it,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
          .padding(horizontal = 16.dp, vertical = 4.dp)
          .fillMaxWidth()
          .clip(RoundedCornerShape(10.dp))
          .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
          .padding(horizontal = 12.dp, vertical = 8.dp),
      )
    }
    error?.let {
      Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // Retry re-runs load and is disabled while a load is running, so taps cannot stack
        // requests.
        TextButton(onClick = viewModel::load, enabled = !loading) { Text("重试") }
      }
    }

    // 目标卡
    CoachCard {
      Text("我的目标", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
      Spacer(Modifier.height(6.dp))
      val targets = person?.targets
      // Real numbers appear only when targets exist and report isReady; a person with partial
      // targets still gets the placeholder.
      if (targets != null && targets.isReady) TargetsBody(targets) else TargetsCardLoadingContent(loading)
    }

    // 教练追问
    CoachCard {
      Text("教练问问", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
      // Asking is blocked during loading or saving, so new questions cannot replace the list
      // mid-request.
      Button(onClick = viewModel::askQuestions, enabled = !loading && !saving) { Text("问我几个问题") }
      questions.forEach { q ->
        Spacer(Modifier.height(10.dp))
        Text("${q.fieldLabel}：${q.q}", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        if (q.why.isNotBlank()) {
          Text(q.why, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A chip shows as selected when the stored choice for its question's field equals that
        // option's valueJson string. Because choices is looked up by field, each field shows at
        // most one selected chip.
        FlowRow {
          q.options.forEach { opt ->
            FilterChip(
              selected = choices[q.field] == opt.valueJson,
              onClick = { viewModel.choose(q.field, opt.valueJson) },
              label = { Text(opt.label) },
              modifier = Modifier.padding(end = 6.dp),
            )
          }
        }
      }
      // The submit button appears only once questions exist. It stays disabled until at least one
      // choice has been made.
      if (questions.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Button(onClick = viewModel::submitAnswers, enabled = !saving && choices.isNotEmpty()) { Text("提交答案") }
      }
    }

    // 档案微调
    val fields = person?.fields.orEmpty()
    // The whole profile card is hidden when person is null or has no fields, since orEmpty turns
    // null into an empty list.
    if (fields.isNotEmpty()) {
      CoachCard {
        Text("档案", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        // A pending draft value takes priority over the saved value, so edits show up right away.
        // displayValue turns that same raw string into the heading text, and selectedOption
        // decides which chip is highlighted.
        fields.forEach { f ->
          // draft / person 都已订阅，重组时取到最新值
          val raw = draft[f.key] ?: viewModel.currentValue(f)
          ProfileField(
            field = f,
            raw = raw,
            shown = CoachProfileViewModel.displayValue(f, raw),
            selected = viewModel.selectedOption(f),
            onChange = { viewModel.setDraft(f.key, it) },
          )
        }
        Spacer(Modifier.height(8.dp))
        // Saving is enabled only while unsaved drafts exist and no save is already running.
        Button(onClick = viewModel::saveDraft, enabled = !saving && draft.isNotEmpty()) {
          Text(if (saving) "保存中…" else "保存修改")
        }
      }
    }
    // Bottom spacing so the last card is not flush with the end of the scroll area.
    Spacer(Modifier.height(40.dp))
  }
}

/**
 * Shows the daily kcal and macro totals, BMR and TDEE, the goal and activity labels, then one line
 * for each meal.
 */
@Composable
private fun ColumnScope.TargetsBody(t: CoachTargets) {
  Text(
    "${t.kcal} kcal · 蛋白 ${t.protein} g · 脂肪 ${t.fat} g · 碳水 ${t.carb} g",
    style = MaterialTheme.typography.bodyLarge,
    color = MaterialTheme.colorScheme.primary,
  )
  Text("BMR ${t.bmr} · TDEE ${t.tdee}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
  // Blank labels are filtered out before joining. With goal "A" and a blank activity, the line
  // reads just "A" with no stray separator. When both labels are blank, the line is skipped.
  if (t.goalLabel.isNotBlank() || t.activityLabel.isNotBlank()) {
    Text(
      listOf(t.goalLabel, t.activityLabel).filter { it.isNotBlank() }.joinToString(" · "),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  t.meals.forEach { m ->
    Text(
      "${m.label}：${m.kcal} kcal · 蛋白 ${m.protein} g · 脂肪 ${m.fat} g · 碳水 ${m.carb} g",
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/**
 * Picks the editor by field type: option chips when the field has options, otherwise a single-line
 * text field. raw feeds the text field, shown feeds the heading, and selected feeds the chips.
 * Required fields get an asterisk, and a blank shown value reads as "未填".
 */
@Composable
private fun ProfileField(field: CoachField, raw: String, shown: String, selected: String, onChange: (String) -> Unit) {
  Spacer(Modifier.height(10.dp))
  Text(
    field.label + (if (field.required) " *" else "") + "：" + shown.ifBlank { "未填" },
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurface,
  )
  if (field.options.isNotEmpty()) {
    FlowRow {
      field.options.forEach { opt ->
        FilterChip(
          selected = selected == opt.valueJson,
          onClick = { onChange(opt.valueJson) },
          label = { Text(opt.label) },
          modifier = Modifier.padding(end = 6.dp),
        )
      }
    }
  } else {
    // Every keystroke goes to onChange as a raw string. When a unit is present it is added to the
    // label in full-width parentheses.
    OutlinedTextField(
      value = raw,
      onValueChange = onChange,
      label = { Text(field.label + (field.unit?.let { "（$it）" } ?: "")) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

/**
 * Modifier order matters here. The first padding sits outside the clip and acts as the card's
 * margin, while the last padding comes after the background and spaces the content inside the
 * rounded surface.
 */
@Composable
private fun CoachCard(content: @Composable ColumnScope.() -> Unit) {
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
