package com.solbevio.meallog.domain.repository

import com.solbevio.meallog.domain.model.Account
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.FeedItem
import com.solbevio.meallog.domain.model.Friend
import com.solbevio.meallog.domain.model.RemoteComment
import com.solbevio.meallog.domain.model.Session
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow

/**
 * 账号 (后端登录). 与本地占位身份 (local profile) 并存: 本地 App 始终可用, 登录后经
 * 队列推到服务器拿云端备份/朋友圈与家人归属关系. 当前活跃账号见 [session].
 *
 * **多账号**: 本机可保存多个账号 (各自独立的 token/本地数据库), 见 [savedAccounts] /
 * [switchTo].
 */
interface AuthRepository {
    /**
     * Null when no account is active; the local profile keeps working either way.
     */
    val session: StateFlow<Session?>

    /**
     * On success the result carries the new Session, which becomes the active account.
     */
    suspend fun login(handle: String, password: String): Result<Session>

    suspend fun register(handle: String, password: String, nickname: String): Result<Session>

    /** 按 handle 子串搜索用户 (给{加家人/加朋友}用), 返回 [Account] 列表. */
    suspend fun searchUsers(query: String): Result<List<Account>>

    /** 加入(关联)一个已有用户为朋友. */
    suspend fun addFriend(handle: String): Result<Unit>

    /** 向服务器拉朋友圈 (按 eaten_on 过滤). */
    suspend fun feed(date: LocalDate): Result<List<FeedItem>>

    /** 发一条评论到服务器上的某顿饭. */
    suspend fun postComment(mealId: String, kind: CommentKind, text: String): Result<Unit>

    /** 从服务器拉朋友列表. */
    suspend fun remoteFriends(): Result<List<Friend>>

    /** 服务器 fan-out 过来的朋友评论 (我们的饭被评论时), 按 eaten_on 过滤. */
    suspend fun receivedComments(date: LocalDate): Result<List<RemoteComment>>

    /**
     * Not suspending and returns nothing, so a caller has no result to check; read session to see
     * the outcome.
     */
    fun logout()

    /** 本机所有已保存账号. */
    fun savedAccounts(): List<Session>

    /**
     * 切换到已保存账号 [accountId]. true=成功切换.
     */
    fun switchTo(accountId: String): Boolean
}
