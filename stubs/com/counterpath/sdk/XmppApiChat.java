// Stand-in for the outside SIP/XMPP SDK: one-to-one XMPP chats of an account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XmppApiChat {
    private final XmppAccount account;
    final List<XmppChatHandler> handlers = new CopyOnWriteArrayList<>();
    /** The account's chats by the remote party's address. */
    final java.util.Map<String, XmppChat> chats = new java.util.concurrent.ConcurrentHashMap<>();

    XmppApiChat(XmppAccount account) {
        this.account = account;
    }

    public static XmppApiChat get(XmppAccount account) { return account.chatApi; }

    public XmppAccount getAccount() { return account; }

    public List<XmppChatHandler> getHandlers() { return handlers; }

    public void addHandler(XmppChatHandler h) { handlers.add(h); }

    public void removeHandler(XmppChatHandler h) { handlers.remove(h); }

    public XmppChat newChat() { return new XmppChat(this); }

    /** The chats of the in-process account last connected as jid ("user@domain"), or null. */
    static XmppApiChat connected(String jid) {
        List<XmppApiMultiUserChat> connected = XmppApiMultiUserChat.CONNECTED;
        for (int i = connected.size() - 1; i >= 0; i--) {
            XmppAccount a = connected.get(i).getAccount();
            if (a.jid().equals(jid) && a.status == com.counterpath.sdk.pb.Xmpp.AccountStatus_Connected) return a.chatApi;
        }
        return null;
    }
}
