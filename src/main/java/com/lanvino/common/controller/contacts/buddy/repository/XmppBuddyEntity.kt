package com.lanvino.common.controller.contacts.buddy.repository

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Inserting with id 0 lets Room assign the key, as a non-null Long is a primitive key. The account
 * and JID indexes are not unique, so one pair may span several rows. Data-class equality compares
 * vcardAvatar by array reference, not bytes.
 */
@Entity(tableName = "buddies")
data class XmppBuddyEntity(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id", typeAffinity = ColumnInfo.INTEGER) val id: Long,
        @ColumnInfo(name = "account_identifier", index = true, typeAffinity = ColumnInfo.TEXT) val accountIdentifier: String,
        @ColumnInfo(name = "bare_jid", index = true, typeAffinity = ColumnInfo.TEXT) val bareJid: String,
        @ColumnInfo(name = "display_name", typeAffinity = ColumnInfo.TEXT) val displayName: String?,
        @ColumnInfo(name = "vc_given_name", typeAffinity = ColumnInfo.TEXT) val vcardGivenName: String?,
        @ColumnInfo(name = "vc_middle_name", typeAffinity = ColumnInfo.TEXT) val vcardMiddleName: String?,
        @ColumnInfo(name = "vc_family_name", typeAffinity = ColumnInfo.TEXT) val vcardFamilyName: String?,
        @ColumnInfo(name = "vc_formatted_name", typeAffinity = ColumnInfo.TEXT) val vcardFormattedName: String?,
        @ColumnInfo(name = "vc_organization", typeAffinity = ColumnInfo.TEXT) val vcardOrganization: String?,
        @ColumnInfo(name = "vc_softphone", typeAffinity = ColumnInfo.TEXT) val vcardSoftphone: String?,
        @ColumnInfo(name = "vc_url", typeAffinity = ColumnInfo.TEXT) val vcardUrl: String?,
        @ColumnInfo(name = "vc_collab", typeAffinity = ColumnInfo.TEXT) val vcardCollab: String?,
        @ColumnInfo(name = "vc_avatar", typeAffinity = ColumnInfo.BLOB) val vcardAvatar: ByteArray?
)
