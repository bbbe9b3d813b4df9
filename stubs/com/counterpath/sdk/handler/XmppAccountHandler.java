// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmpp.XmppAccountEvents;

public interface XmppAccountHandler {
    void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent e);

    void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent e);

    void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent e);

    void onPrivateStorageData(XmppAccount account, XmppAccountEvents.XmppPrivateStorageDataEvent e);

    class XmppAccountHandlerAdapter implements XmppAccountHandler {
        @Override public void onAccountStatusChangedEvent(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent e) {}
        @Override public void onError(XmppAccount account, XmppAccountEvents.XmppErrorEvent e) {}
        @Override public void onLicensingError(XmppAccount account, XmppAccountEvents.XmppLicensingErrorEvent e) {}
        @Override public void onPrivateStorageData(XmppAccount account, XmppAccountEvents.XmppPrivateStorageDataEvent e) {}
    }
}
