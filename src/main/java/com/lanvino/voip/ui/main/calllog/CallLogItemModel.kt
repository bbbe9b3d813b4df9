package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity

/**
 * A row of the call log list: one call, shown under its group while the group is expanded.
 * [CallLogGroupItem] is the group's own row.
 */
open class CallLogItemModel(val entity: CallLogEntity) {
    open val isGroup: Boolean
        get() = false

    val id get() = entity.id
    val callType get() = entity.callType
    val externalId get() = entity.externalId
    val recordFileName get() = entity.recordFileName

    /** A call with a recording: the entry names the file only once the recording was kept. */
    val isRecordInfoVisible get() = entity.recordFileName.isNotEmpty()
}
