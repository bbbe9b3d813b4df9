/*
 * Room access to the phones table, whose rows belong to a buddy row through xmpp_buddy_id. A
 * buddy's phone list is replaced by deleting its rows and inserting the new ones.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface VCardPhoneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vCards: List<VCardPhoneEntity>)

    @Query("DELETE FROM phones")
    fun deleteAllInTable()

    /**
     * Run before insertAll when a buddy is rewritten, so numbers dropped from the vCard do not
     * stay behind.
     */
    @Query("DELETE FROM phones WHERE xmpp_buddy_id = :buddyId")
    fun deleteForBuddy(buddyId: Long)

    @Query("SELECT * FROM phones WHERE xmpp_buddy_id = :buddyId")
    fun getAllPhonesForBuddy(buddyId: Long): List<VCardPhoneEntity>

    @Query("SELECT * FROM phones")
    fun getAllPhones(): List<VCardPhoneEntity>
}
