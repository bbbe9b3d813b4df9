// Stand-in for the outside SIP/XMPP SDK: one instance of the stack (a local phone or a cloud service's phone).
package com.counterpath.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class SipPhone {
    private static final Map<Integer, SipPhone> PHONES = new ConcurrentHashMap<>();
    private final int handle = Events.nextHandle();
    private final Map<Class<?>, Object> apis = new ConcurrentHashMap<>();

    protected SipPhone() {
        PHONES.put(handle, this);
    }

    static SipPhone byHandle(int handle) {
        return PHONES.get(handle);
    }

    /** The phone's one instance of an API module. */
    @SuppressWarnings("unchecked")
    <T> T api(Class<T> type, Supplier<T> make) {
        return (T) apis.computeIfAbsent(type, t -> make.get());
    }

    public int handle() {
        return handle;
    }

    /** Ends this phone; its handle no longer answers. */
    public void end() {
        PHONES.remove(handle);
    }
}
