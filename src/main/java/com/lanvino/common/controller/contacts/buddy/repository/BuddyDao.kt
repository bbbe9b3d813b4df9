/*
 * Room access to the buddies table, where one row per account identifier and bare jid holds a
 * buddy's name and vCard fields. XmppBuddyLocalDbRepository reads a row by that pair to find an id
 * to reuse or delete. It then handles the phone and email rows stored under that id.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface BuddyDao {
    /** Returns the row id; an entity with id 0 gets a new one. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(xmppBuddyEntity: XmppBuddyEntity): Long

    @Delete
    fun delete(xmppBuddyEntity: XmppBuddyEntity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(entity: XmppBuddyEntity)

    @Query("DELETE FROM buddies")
    fun deleteAllInTable()

    @Query("SELECT * FROM buddies")
    fun getAllBuddies(): List<XmppBuddyEntity>

    /**
     * Selects the rows of several accounts in one query, matching account_identifier against the
     * list.
     */
    @Query("SELECT * FROM buddies WHERE account_identifier IN (:accountIds)")
    fun getAllBuddies(accountIds: List<String>): List<XmppBuddyEntity>

    /**
     * Null when no row matches. putBuddy then inserts with id 0, and deleteBuddy does nothing.
     */
    @Query("SELECT * FROM buddies WHERE account_identifier = :accountIdentifier AND bare_jid = :bareJid")
    fun getBuddy(accountIdentifier: String, bareJid: String): XmppBuddyEntity?
}
