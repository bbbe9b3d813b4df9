// Stand-in for the outside SIP/XMPP SDK: its XMPP file transfer events.
package com.counterpath.sdk.pb;

import java.util.List;

public final class Xmppfiletransfer {
    private Xmppfiletransfer() {}

    /** Item states: 1 offered, 2 accepted, 3 rejected, 4 failed, 5 done. */
    public static final int ItemState_Offered = 1, ItemState_Accepted = 2, ItemState_Rejected = 3, ItemState_Failed = 4, ItemState_Done = 5;

    public static final class XmppFileTransferEvents {
        private XmppFileTransferEvents() {}

        /** One file of a transfer: its handle (the same on both sides), name and size in bytes. */
        public static class FileTransferItem {
            private final int handle;
            private final String fileName;
            private final long fileSize;

            public FileTransferItem(int handle, String fileName, long fileSize) {
                this.handle = handle;
                this.fileName = fileName;
                this.fileSize = fileSize;
            }

            public int getHandle() { return handle; }
            public String getFileName() { return fileName; }
            public long getFileSize() { return fileSize; }
        }

        /** A peer ("user@domain") offers these files. */
        public static class NewFileTransferEvent {
            private final String remoteAddress;
            private final List<FileTransferItem> items;

            public NewFileTransferEvent(String remoteAddress, List<FileTransferItem> items) {
                this.remoteAddress = remoteAddress;
                this.items = items;
            }

            public String getRemoteAddress() { return remoteAddress; }
            public List<FileTransferItem> getItems() { return items; }
        }

        public static class FileTransferItemStateEvent {
            private final int item, state;

            public FileTransferItemStateEvent(int item, int state) {
                this.item = item;
                this.state = state;
            }

            public int getItem() { return item; }
            public int getState() { return state; }
        }

        /** Percent of the item's bytes carried. */
        public static class FileTransferItemProgressEvent {
            private final int item, percent;

            public FileTransferItemProgressEvent(int item, int percent) {
                this.item = item;
                this.percent = percent;
            }

            public int getItem() { return item; }
            public int getPercent() { return percent; }
        }
    }
}
