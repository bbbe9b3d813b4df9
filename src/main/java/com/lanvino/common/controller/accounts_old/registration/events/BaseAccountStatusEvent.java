/*
 * Base state-chart event holding an SDK account status with its handle, status code, reason and
 * response text. The subclasses and the login and logout events all pass through these
 * constructors. When the state chart compares events, two account-status events match whenever
 * their status values are equal, whatever their subclass or other fields.
 */
package com.lanvino.common.controller.accounts_old.registration.events;

import com.lanvino.common.util.statecharts.Event;
import com.lanvino.common.util.statecharts.Parameter;
import com.lanvino.common.util.statecharts.StateChartContext;

public class BaseAccountStatusEvent extends Event {
    
    /**
     * Codes placed in the status field for events the app raises itself: 200 is start, login 201,
     * logout 202 and delete 203.
     */
    public static final int START_EVENT_CODE = 200;
    public static final int LOGIN_EVENT_CODE = START_EVENT_CODE + 1;
    public static final int LOGOUT_EVENT_CODE = START_EVENT_CODE + 2;
    public static final int DELETE_EVENT_CODE = START_EVENT_CODE + 3;
    
    private int accountHandle;
    private int sdkAccountStatus;
    private int statusCode;
    private int reason;
    private String response;
    
    public BaseAccountStatusEvent(int status, int handle, int code, int accountReason, String resp){
        sdkAccountStatus = status;
        accountHandle = handle;
        statusCode = code;
        reason = accountReason;
        response = resp;
    }
    
    /**
     * Only the status is set; the handle, code and reason stay 0 and the response stays null,
     * unlike the -1 handle that the login and logout events pass.
     */
    public BaseAccountStatusEvent(int status){
        sdkAccountStatus = status;
    }

    public int getSdkAccountStatus() {
        return sdkAccountStatus;
    }
    
    public int getSdkAccountReason() {
        return reason;
    }
    
    public int getSdkStatusCode() {        
        return statusCode;
    }
    
    public String getSdkResponseReason() {
        return response;
    }

    public int getSdkAccountHandle() {
        return accountHandle;
    }

    
    /**
     * Any two account-status events match when sdkAccountStatus is equal, so a LoginEvent(201)
     * matches a status-only AccountStatusFailedEvent(201). Events of other types go to the parent
     * comparison, and a null event gives false.
     */
    public boolean equals(Event e, StateChartContext c, Parameter p) {
        
        boolean result = false;
        
        if (e != null) {
            if (e instanceof BaseAccountStatusEvent) {
                if (this.sdkAccountStatus == ((BaseAccountStatusEvent) e).getSdkAccountStatus()) {
                    result = true;
                }

            } else {
                result = super.equals(e, c, p);
            }
            
        } else {
            result = false;
        }
        
        return (result);
    }
    
    
    /**
     * Appends the raw status number to the parent's text; no separator is inserted.
     */
    public String toString(){
        
        return super.toString() + Integer.toString(this.sdkAccountStatus);
    }

}
