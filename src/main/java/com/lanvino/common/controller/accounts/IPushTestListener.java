/*
 * Callback reporting whether a push test passed, plus its result text.
 */
package com.lanvino.common.controller.accounts;

public interface IPushTestListener {
    void onPushTestStatus(boolean passed, String result);
}
