// Stand-in for the outside SIP/XMPP SDK: the SDK's own thread that delivers every event, in order.
package com.counterpath.sdk;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Events reach the handlers on this one daemon thread, after the call that caused them returns. */
final class Events {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sdk-events");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private Events() {}

    static int nextHandle() {
        return HANDLES.incrementAndGet();
    }

    static void post(Runnable r) {
        THREAD.execute(r);
    }

    /** Delivers to each handler registered when the event is delivered. */
    static <H> void fire(List<H> handlers, Consumer<H> call) {
        post(() -> {
            for (H h : handlers) call.accept(h);
        });
    }

    /**
     * Delivers like fire, but only once the calling thread's current work is over: a call made on
     * a thread with a looper (the main thread) is answered after that thread's current message,
     * as a network answer comes after the caller has noted its request.
     */
    static <H> void fireAfterCaller(List<H> handlers, Consumer<H> call) {
        android.os.Looper looper = android.os.Looper.myLooper();
        if (looper == null) fire(handlers, call);
        else new android.os.Handler(looper).post(() -> fire(handlers, call));
    }

    /** Handlers registered per phone (the phone may be null: such handlers get no events). */
    static final class PerPhone<H> {
        private final Map<SipPhone, List<H>> map = Collections.synchronizedMap(new WeakHashMap<>());

        List<H> of(SipPhone phone) {
            return map.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>());
        }

        void removeEverywhere(H h) {
            synchronized (map) {
                for (List<H> l : map.values()) l.remove(h);
            }
        }
    }
}
