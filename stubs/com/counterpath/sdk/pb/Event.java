// Stand-in for the outside SIP/XMPP SDK: its SIP subscription (SUBSCRIBE/NOTIFY) values.
package com.counterpath.sdk.pb;

public final class Event {
    public static final int SubscriptionType_Incoming = 1300;
    public static final int SubscriptionType_Outgoing = 1310;
    public static final int SubscriptionState_NotStarted = 1400;
    public static final int SubscriptionState_Pending = 1410;
    public static final int SubscriptionState_Active = 1420;
    public static final int SubscriptionState_Terminated = 1430;
    public static final int SubscriptionEndReason_Local = 1500;

    private Event() {}
}
