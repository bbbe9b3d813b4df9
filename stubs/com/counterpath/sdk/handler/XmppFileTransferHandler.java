// Stand-in for the outside SIP/XMPP SDK: receives an XMPP account's file transfer events on the SDK's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppFileTransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

public interface XmppFileTransferHandler {
    /** A peer offers files (the receiving side's transfer). */
    void onNewFileTransfer(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent e);

    /** An item was offered, accepted, rejected, failed or done; both sides hear it. */
    void onFileTransferItemState(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemStateEvent e);

    /** An accepted item's bytes are being carried; both sides hear it. */
    void onFileTransferItemProgress(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemProgressEvent e);
}
