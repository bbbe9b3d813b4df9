package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/** A phone number of a stored buddy's vCard, with its vCard types. */
@Entity(tableName = "phones")
data class VCardPhoneEntity(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long,
        @ColumnInfo(name = "xmpp_buddy_id", index = true) val xmppBuddyId: Long,
        val phoneNumber: String,
        @ColumnInfo(name = "is_preferred") val isPreferred: Boolean,
        @ColumnInfo(name = "type_cell") val typeCell: Boolean,
        @ColumnInfo(name = "type_home") val typeHome: Boolean,
        @ColumnInfo(name = "type_work") val typeWork: Boolean,
        @ColumnInfo(name = "type_voice") val typeVoice: Boolean,
        @ColumnInfo(name = "type_fax") val typeFax: Boolean,
        @ColumnInfo(name = "type_pager") val typePager: Boolean,
        @ColumnInfo(name = "type_video") val typeVideo: Boolean,
        @ColumnInfo(name = "type_bbs") val typeBbs: Boolean,
        @ColumnInfo(name = "type_modem") val typeModem: Boolean,
        @ColumnInfo(name = "type_isdn") val typeIsdn: Boolean,
        @ColumnInfo(name = "type_pcs") val typePcs: Boolean
)
