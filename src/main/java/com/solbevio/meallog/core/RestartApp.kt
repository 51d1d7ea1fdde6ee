package com.solbevio.meallog.core

import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * AppContainer 在创建时固定账号和数据库，所以换账号后重启：在新任务里重新打开启动页，再结束本进程。
 */
fun restartApp(context: Context) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
    Process.killProcess(Process.myPid())
}
