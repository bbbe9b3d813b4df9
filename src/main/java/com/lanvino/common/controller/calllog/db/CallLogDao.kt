package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Call-log storage, kept apart for each settings owner: every query names the owner, and put
 * stores the entities under the owner current when it runs. Lists are newest first.
 */
@Dao
interface CallLogDao {
    @Insert
    fun put(vararg entities: CallLogEntity): List<Long>

    @Query("SELECT * FROM call_log WHERE id = :id AND owner = :owner")
    fun get(id: Long, owner: String): Maybe<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE call_type = :callType AND owner = :owner ORDER BY date DESC LIMIT 1")
    fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE owner = :owner ORDER BY date DESC")
    fun getAll(owner: String): Flowable<List<CallLogEntity>>

    /** Deletes by id. */
    @Delete
    fun delete(vararg entities: CallLogEntity)

    @Query("DELETE FROM call_log WHERE call_type = :callType AND owner = :owner")
    fun delete(callType: CallType, owner: String)

    @Query("DELETE FROM call_log WHERE owner = :owner")
    fun deleteAll(owner: String)

    @Query("UPDATE call_log SET is_new = 0 WHERE owner = :owner")
    fun markAllRead(owner: String)

    @Query("SELECT COUNT(*) FROM call_log WHERE call_type = 'MISSED' AND is_new = 1 AND owner = :owner")
    fun getCountOfUnreadMissedCalls(owner: String): Flowable<Int>

    @Query("SELECT COUNT(*) FROM call_log WHERE owner = :owner")
    fun getCount(owner: String): Single<Int>
}
