package com.solbevio.meallog

import android.app.Application
import com.solbevio.meallog.di.AppContainer
import kotlinx.coroutines.launch

class MealLogApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // 启动时整理一次照片目录：先迁移旧目录，再清掉没有记录引用的文件。
        container.applicationScope.launch {
            container.photoMigrator.migrate()
            container.orphanCleaner.clean()
        }
    }
}
