/*
 * Names sync states only; no transitions or ordering are defined here.
 */
package com.solbevio.meallog.domain.model

/**
 * 同步状态。
 */
enum class SyncState {
    LOCAL_ONLY,
    QUEUED,
    UPLOADING,
    SYNCED,
    FAILED,
}
