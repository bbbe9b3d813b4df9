// Stand-in for the outside SIP/XMPP SDK: a file transfer between two XMPP accounts, carried by the in-process server.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppfiletransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sending side names the peer ("user@domain") and adds its files, then starts: the peer's
 * connected account gets a transfer of its own that offers the items, and the sender hears them
 * offered (failed when the peer is not connected). The receiving side accepts an item into a file
 * of its own, or rejects it. An accepted item's bytes are read from the sender's file and written
 * to the receiver's in pieces, each reported as progress, then done (failed when either file
 * cannot be used). Both sides hear each state after the offer.
 */
public class XmppFileTransfer {
    private static final int PIECE = 64 * 1024;

    private final XmppApiFileTransfer api;
    private final int handle = Events.nextHandle();
    /** Local file of each item: on the sending side the file sent, on the receiving side the one accepted into. */
    private final Map<Integer, String> paths = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String remote;
    /** The other side's transfer, once offered. */
    private volatile XmppFileTransfer peer;

    XmppFileTransfer(XmppApiFileTransfer api) {
        this.api = api;
    }

    public XmppApiFileTransfer getApi() { return api; }

    public int handle() { return handle; }

    public void addParticipant(String jid) { remote = jid.toLowerCase(); }

    /** Adds a local file to send; the returned handle names the item on both sides. */
    public int addFileTransferItem(String localPath) {
        int item = Events.nextHandle();
        paths.put(item, localPath);
        return item;
    }

    /** Offers the items to the peer. */
    public void start() {
        XmppApiChat chats = remote == null ? null : XmppApiChat.connected(remote);
        List<Integer> items;
        synchronized (paths) {
            items = new ArrayList<>(paths.keySet());
        }
        if (chats == null) {
            for (int item : items) fire(this, item, Xmppfiletransfer.ItemState_Failed);
            return;
        }
        XmppFileTransfer received = new XmppFileTransfer(chats.getAccount().fileTransferApi);
        received.remote = api.getAccount().jid();
        received.peer = this;
        peer = received;
        List<XmppFileTransferEvents.FileTransferItem> offered = new ArrayList<>();
        for (int item : items) {
            File file = new File(paths.get(item));
            offered.add(new XmppFileTransferEvents.FileTransferItem(item, file.getName(), file.length()));
        }
        XmppFileTransferEvents.NewFileTransferEvent e = new XmppFileTransferEvents.NewFileTransferEvent(received.remote, offered);
        Events.fireAfterCaller(received.api.handlers, h -> h.onNewFileTransfer(received, e));
        for (int item : items) fire(this, item, Xmppfiletransfer.ItemState_Offered);
    }

    /** Accepts an offered item into a local file; its bytes follow. */
    public void acceptItem(int item, String localPath) {
        XmppFileTransfer sender = peer;
        String source = sender == null ? null : sender.paths.get(item);
        if (source == null) return;
        paths.put(item, localPath);
        both(item, Xmppfiletransfer.ItemState_Accepted);
        Events.post(() -> carry(item, new File(source), new File(localPath)));
    }

    public void rejectItem(int item) {
        if (peer != null) both(item, Xmppfiletransfer.ItemState_Rejected);
    }

    private void carry(int item, File source, File target) {
        long size = source.length(), carried = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] piece = new byte[PIECE];
            for (int n; (n = in.read(piece)) > 0; ) {
                out.write(piece, 0, n);
                carried += n;
                XmppFileTransferEvents.FileTransferItemProgressEvent e = new XmppFileTransferEvents.FileTransferItemProgressEvent(item, (int) (carried * 100 / size));
                for (XmppFileTransfer side : new XmppFileTransfer[]{this, peer}) Events.fire(side.api.handlers, h -> h.onFileTransferItemProgress(side, e));
            }
        } catch (IOException e) {
            both(item, Xmppfiletransfer.ItemState_Failed);
            return;
        }
        both(item, Xmppfiletransfer.ItemState_Done);
    }

    private void both(int item, int state) {
        fire(this, item, state);
        fire(peer, item, state);
    }

    private static void fire(XmppFileTransfer side, int item, int state) {
        XmppFileTransferEvents.FileTransferItemStateEvent e = new XmppFileTransferEvents.FileTransferItemStateEvent(item, state);
        Events.fire(side.api.handlers, h -> h.onFileTransferItemState(side, e));
    }
}
