/*
 * Lets a caller run the container's demo seeder as a suspend function of a CoroutineScope and get
 * a Result instead of an exception.
 */
package com.solbevio.meallog.ui

import com.solbevio.meallog.di.AppContainer
import kotlinx.coroutines.CoroutineScope

/** 写入演示数据：返回 seed() 的结果，异常包成 Result.failure。 */
class DemoSeedAction(private val container: AppContainer) : suspend (CoroutineScope) -> Result<Int> {
    override suspend fun invoke(scope: CoroutineScope): Result<Int> = runCatching { container.demoSeeder.seed() }
}
