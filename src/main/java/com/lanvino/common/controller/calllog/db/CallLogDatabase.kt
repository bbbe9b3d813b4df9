package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import com.lanvino.common.controller.settings.core.Settings

/**
 * The local call log (one database for the app). Each row also holds the settings owner it was
 * written under, so users sharing the device see only their own calls.
 */
@Database(entities = [CallLogEntity::class], version = 1, exportSchema = false)
abstract class CallLogDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogDao

    private lateinit var settings: Settings

    /** The owner put stores new entries under. */
    val owner: String
        get() = settings.owner ?: ""

    companion object {
        private const val NAME = "call_log.db"
        private var sInstance: CallLogDatabase? = null

        @JvmStatic
        @Synchronized
        operator fun get(context: Context): CallLogDatabase = sInstance
                ?: Room.databaseBuilder(context.applicationContext, CallLogDatabase::class.java, NAME).build().also {
                    it.settings = Settings.get(context)
                    sInstance = it
                }

        /** Closes the database; the next get opens it again. */
        @JvmStatic
        @Synchronized
        fun destroy() {
            sInstance?.close()
            sInstance = null
        }
    }
}
