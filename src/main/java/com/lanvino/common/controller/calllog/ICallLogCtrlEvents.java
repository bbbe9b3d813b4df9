package com.lanvino.common.controller.calllog;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

/**
 * Actions exposed by the call-log controller; the controller itself implements this and returns
 * itself as its events.
 */
@Deprecated
public interface ICallLogCtrlEvents {
    /**
     * Remind user about the call log by sending them a local notification after the specified delay.
     * @param name Name of call participant
     * @param date date of call
     * @param content call log notes/details
     * @param delay call notification delay
     */
    void scheduleCallReminder(@NonNull String name, @NonNull String date, @NonNull String content, @Size(min = 1000) int delay);

    @Deprecated
    CallLogApi getApi();
}
