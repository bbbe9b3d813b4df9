package com.lanvino.common.controller.calllog;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Receives call-log reminders when their alarm fires.
 */
@Deprecated
public interface ICallLogCtrlObserver extends IRealCtrlObserver {
    /**
     * Send a notification based on call log reminder's information.
     * @param name Name of call participant
     * @param date date of call
     * @param content call log notes/details
     */
    void onCallReminder(String name, String date, String content);
}
