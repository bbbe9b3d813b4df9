package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/** An email address of a stored buddy's vCard, with its vCard types. */
@Entity(tableName = "emails")
data class VCardEmailEntity(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long,
        @ColumnInfo(name = "xmpp_buddy_id", index = true) val xmppBuddyId: Long,
        @ColumnInfo(name = "email_address") val emailAddress: String,
        @ColumnInfo(name = "is_preferred") val isPreferred: Boolean,
        @ColumnInfo(name = "type_home") val typeHome: Boolean,
        @ColumnInfo(name = "type_work") val typeWork: Boolean,
        @ColumnInfo(name = "type_internet") val typeInternet: Boolean,
        @ColumnInfo(name = "type_x400") val typeX400: Boolean
)
