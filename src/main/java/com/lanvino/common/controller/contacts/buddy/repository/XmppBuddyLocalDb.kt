/*
 * Room database at schema version 1 that holds the buddy, vCard phone and vCard email tables, with
 * one DAO accessor for each table.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [XmppBuddyEntity::class, VCardPhoneEntity::class, VCardEmailEntity::class], version = 1, exportSchema = true)
abstract class XmppBuddyLocalDb : RoomDatabase() {
    abstract fun buddyDao(): BuddyDao
    abstract fun phoneDao(): VCardPhoneDao
    abstract fun emailDao(): VCardEmailDao
}
