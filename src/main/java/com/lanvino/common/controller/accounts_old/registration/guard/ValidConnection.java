/*
 * State-chart guard that allows a transition only when the network in the event parameter is
 * usable, meaning Wi-Fi, or any other type except NONE when cellular use is allowed.
 */
package com.lanvino.common.controller.accounts_old.registration.guard;

import com.lanvino.common.controller.accounts_old.registration.param.EventWrapperParam;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.statecharts.IGuard;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class ValidConnection implements IGuard {

    /**
     * Fixed at construction; it decides whether non-Wi-Fi networks pass the guard.
     */
    boolean allowCell;
    public ValidConnection(boolean allowCell) {
        this.allowCell = allowCell;
    }
    
    @Override
    public boolean check(StateChartContext c, Parameter p) {
        
        // The parameter must be an EventWrapperParam, or this cast throws ClassCastException.
        EventWrapperParam eventParam = (EventWrapperParam) p;
        
        Log.d("ValidConnection", "checking for connection type " + eventParam.getConnectionType() + " allowCell = " + allowCell );
        
        // NONE gives false and WIFI gives true; any other type, including a null type left by the
        // four-argument param constructor, passes only when allowCell is true.
        return (eventParam.getConnectionType() != ENetworkType.NONE && (eventParam.getConnectionType() == ENetworkType.WIFI || allowCell));
    }
    
 

}
