/*
 * Action whose execute only writes a debug log line announcing entry into the UnregisteringSdk
 * state; it reads neither the context nor the parameter and changes no state.
 */
package com.lanvino.common.controller.accounts_old.registration.actions;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IAction;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class UnregisteringSdkEntryAction implements IAction {

    private static final String TAG = "UnregisteringSdkEntryAction";
    
    @Override
    public void execute(StateChartContext instance, Parameter p) {
        Log.d(TAG, "Entering UnregisteringSdk State");
    }

}
