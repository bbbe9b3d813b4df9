/*
 * Room access to the emails table, whose rows belong to a buddy row through xmpp_buddy_id. A
 * buddy's email list is replaced by deleting its rows and inserting the new ones.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface VCardEmailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vCards: List<VCardEmailEntity>)

    @Query("DELETE FROM emails")
    fun deleteAllInTable()

    /**
     * Run before insertAll when a buddy is rewritten, so addresses dropped from the vCard do not
     * stay behind.
     */
    @Query("DELETE FROM emails WHERE xmpp_buddy_id = :buddyId")
    fun deleteForBuddy(buddyId: Long)

    @Query("SELECT * FROM emails WHERE xmpp_buddy_id = :buddyId")
    fun getAllEmailsForBuddy(buddyId: Long): List<VCardEmailEntity>

    @Query("SELECT * FROM emails")
    fun getAllEmails(): List<VCardEmailEntity>
}
