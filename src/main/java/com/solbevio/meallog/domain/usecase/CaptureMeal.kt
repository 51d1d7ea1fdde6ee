package com.solbevio.meallog.domain.usecase

import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.core.IdGenerator
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.AttachmentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.StoredImage
import com.solbevio.meallog.domain.model.Visibility
import com.solbevio.meallog.domain.policy.MealTypeResolver
import com.solbevio.meallog.domain.repository.MealRepository
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * A capture of any intent writes immediately, no question asked.
 *
 * 合并仅限带图且未 [forceNewMeal] 的捕获: 同天同分餐 ±[MERGE_WINDOW_MINUTES]min 内
 * 续接最新一顿; [forceNewMeal] 时一律给自己新 meal, 不与别 meal 合并.
 *
 * The eaten date must be the LOCAL calendar date: the day-list prefix-queries `eaten_on`,
 * so a UTC-only date makes a dinner look dateless (yesterday) and it "vanishes" after save.
 */
class CaptureMeal(
    private val repository: MealRepository,
    private val resolver: MealTypeResolver,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    private val ownerId: String = LOCAL_OWNER,
) {
    /**
     * @param mealTypeOverride 显式给出餐型, 覆盖 [resolver] 自动判定. null = 走 resolver.
     * @param forceNewMeal true = 一律新建 meal, 不与别 meal 合并. false = 走合并/新建.
     */
    suspend operator fun invoke(
        source: MealSource,
        eatenAt: Instant = clock.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        images: List<StoredImage> = emptyList(),
        visibility: Visibility = Visibility.VAGUE,
        mealTypeOverride: MealType? = null,
        forceNewMeal: Boolean = false,
    ): Meal {
        val now = clock.now()
        // Local calendar date in the given zone; e.g. an instant at 23:30 UTC in a UTC+8 zone
        // lands on the next local day.
        val eatenOn = eatenAt.atZone(zone).toLocalDate()

        // 带图才合并: 同天同分餐窗口内续接最新一顿. forceNewMeal 一律新 meal.
        val targetType = mealTypeOverride ?: resolver.resolveAt(eatenAt, zone)
        val latest = repository.getLatestByDateAndType(eatenOn, targetType)
        // abs() lets a capture stamped before the latest meal still merge. toMinutes truncates, so
        // 30 min 59 s counts as 30 and merges; 31 min does not.
        val sameMealWindow = latest != null &&
            Duration.between(latest.eatenAt, eatenAt).abs().toMinutes() <= MERGE_WINDOW_MINUTES
        val canMerge = images.isNotEmpty() && sameMealWindow && !forceNewMeal

        // latest == null is checked again so the merge branch below can use latest as non-null.
        if (!canMerge || latest == null) {
            // 纯文字消息且窗口内已有这顿: 不建空 meal, 直接返回这顿.
            if (images.isEmpty() && !forceNewMeal && latest != null && sameMealWindow) {
                // Nothing is saved; the existing meal comes back unchanged.
                return latest
            }
            // 新 meal 的图片序号从 0 起.
            val mealId = idGenerator.newId()
            val attachments = images.mapIndexed { idx, stored ->
                Attachment(
                    id = idGenerator.newId(),
                    mealId = mealId,
                    kind = AttachmentKind.IMAGE,
                    localPath = stored.localPath,
                    thumbLocalPath = stored.thumbLocalPath,
                    width = stored.width,
                    height = stored.height,
                    orderIndex = idx,
                )
            }
            // Offset at the eaten instant, not at now, so a daylight-saving change is respected;
            // e.g. +08:00 gives 480.
            val zoneOffsetMinutes = zone.rules.getOffset(eatenAt).totalSeconds / 60
            val meal = Meal(
                id = mealId,
                ownerId = ownerId,
                type = targetType,
                eatenAt = eatenAt,
                localDate = eatenOn,
                tzOffsetMinutes = zoneOffsetMinutes,
                source = source,
                visibility = visibility,
                mood = null,
                detail = MealDetail(),
                attachments = attachments,
                createdAt = now,
                updatedAt = now,
            )
            repository.save(meal)
            return meal
        }
        // 合并: 续接这顿, 图片序号接在现有图之后.
        val nextIndex = (latest.attachments.maxOfOrNull { it.orderIndex } ?: -1) + 1
        val appended = images.mapIndexed { idx, stored ->
            Attachment(
                id = idGenerator.newId(),
                mealId = latest.id,
                kind = AttachmentKind.IMAGE,
                localPath = stored.localPath,
                thumbLocalPath = stored.thumbLocalPath,
                width = stored.width,
                height = stored.height,
                orderIndex = nextIndex + idx,
            )
        }
        // eaten_at / eaten_on / created 保留这顿原值; 只 attachments 追加 + updatedAt 更新.
        // visibility/detail/source/type 沿用该餐当前设置.
        val updated = latest.copy(
            attachments = latest.attachments + appended,
            updatedAt = now,
        )
        // save upserts by id, so this overwrites the existing meal instead of adding one.
        repository.save(updated)
        return updated
    }

    companion object {
        /** 合并窗口 = 半小时. */
        const val MERGE_WINDOW_MINUTES = 30L
        /**
         * Default owner when no account id is given.
         */
        const val LOCAL_OWNER = "local"
    }
}
