package com.solbevio.meallog.domain.model

import java.time.Instant
import java.time.LocalDate

/**
 * 한 끼의 식사 기록.
 */
data class Meal(
    val id: String,
    val ownerId: String,
    val type: MealType,
    val eatenAt: Instant,
    val localDate: LocalDate,
    val tzOffsetMinutes: Int,
    val source: MealSource,
    val visibility: Visibility,
    val mood: Mood?,
    val detail: MealDetail,           // 메모·양·장소 — 전부 선택
    val attachments: List<Attachment>,
    val aiLabels: List<String> = emptyList(),   // AI 가 추정한 음식 라벨
    val aiStatus: AiStatus = AiStatus.NONE,
    val syncState: SyncState = SyncState.LOCAL_ONLY,
    val createdAt: Instant = eatenAt,
    val updatedAt: Instant = eatenAt,
    val deletedAt: Instant? = null,
) {
    /**
     * Any attachment counts as a photo, and the result is recomputed from the list on every read.
     */
    val hasPhoto: Boolean get() = attachments.isNotEmpty()       // 사진은 선택 — 있을 수도/없을 수도
    /**
     * Only note, portion and scene count here, so a meal with just a mood or photos still reports
     * false.
     */
    val hasDetail: Boolean get() = detail.note != null || detail.portion != null || detail.scene != null  // 없어도 기록으로 유효
}
