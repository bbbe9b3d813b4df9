// Stand-in for the outside SIP/XMPP SDK: one-to-one XMPP chats of an account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiChat {
    private final XmppAccount account;
    final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();

    XmppApiChat(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiChat get(XmppAccount account) { return account.chatApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppChatHandler> getHandlers() { return handlers; }

    public void addHandler(XmppChatHandler h) { handlers.add(h); }

    public void removeHandler(XmppChatHandler h) { handlers.remove(h); }

    public XmppChat newChat() { return new XmppChat(this); }
}
