// Stand-in for the outside SIP/XMPP SDK: XMPP file transfer of an account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiFileTransfer {
    private final XmppAccount account;
    final List<XmppFileTransferHandler> handlers = new CopyOnWriteArrayList<>();

    XmppApiFileTransfer(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiFileTransfer get(XmppAccount account) { return account.fileTransferApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppFileTransferHandler> getHandlers() { return handlers; }

    public void addHandler(XmppFileTransferHandler h) { handlers.add(h); }

    public void removeHandler(XmppFileTransferHandler h) { handlers.remove(h); }

    /** A transfer to send files with. */
    public XmppFileTransfer newFileTransfer() { return new XmppFileTransfer(this); }
}
