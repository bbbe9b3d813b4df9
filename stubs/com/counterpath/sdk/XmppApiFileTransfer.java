// Stand-in for the outside SIP/XMPP SDK: XMPP file transfer of an account (the stand-in carries no media or files).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiFileTransfer {
    private final List<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

    XmppApiFileTransfer() {}

    public static XmppApiFileTransfer get(XmppAccount account) { return account.fileTransferApi; }

    public List<XmppFileTransferHandler> getHandlers() { return handlers; }

    public void addHandler(XmppFileTransferHandler h) { handlers.add(h); }

    public void removeHandler(XmppFileTransferHandler h) { handlers.remove(h); }
}
