// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's file transfer events (the stand-in transfers no files, so it has none).
package com.counterpath.sdk.handler;

public interface XmppFileTransferHandler {}
