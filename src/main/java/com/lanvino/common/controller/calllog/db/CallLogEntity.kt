package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One call-log entry. An id of 0 makes the database assign one on insert; entities used only to
 * delete need nothing but the id. isNew stays set until the user has seen the entry.
 */
@Entity(tableName = "call_log")
data class CallLogEntity(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") val id: Long = 0,
        @ColumnInfo(name = "number") var number: String = "",
        @ColumnInfo(name = "call_type") var callType: CallType = CallType.INCOMING,
        @ColumnInfo(name = "date") var date: Long = 0,
        @ColumnInfo(name = "duration") val duration: Int = 0,
        @ColumnInfo(name = "provisioning_user") val provisioningUser: String = "",
        @ColumnInfo(name = "account_id") val accountId: Int = -1,
        @ColumnInfo(name = "account_user") val accountUser: String = "",
        @ColumnInfo(name = "account_domain") val accountDomain: String = "",
        @ColumnInfo(name = "remote_domain") val remoteDomain: String = "",
        @ColumnInfo(name = "remote_display_name") val remoteDisplayName: String = "",
        @ColumnInfo(name = "record_file_name") val recordFileName: String = "",
        @ColumnInfo(name = "forward_uri") val forwardUri: String = "",
        @ColumnInfo(name = "hosted_collab") val hostedCollab: Boolean = false,
        @ColumnInfo(name = "external_id") val externalId: String = "",
        @ColumnInfo(name = "is_new") val isNew: Boolean = false
)
