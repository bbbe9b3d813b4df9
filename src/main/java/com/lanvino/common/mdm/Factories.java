/*
 * Static entry points that hand out the file, HTTP-client and socket factories; each call builds a
 * new default implementation, so callers never share one instance through these methods.
 */
package com.lanvino.common.mdm;

import android.support.annotation.NonNull;

import com.lanvino.common.mdm.nomdm.DefaultHttpClientFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;
import com.lanvino.common.mdm.nomdm.DefaultSocketFactory;

public class Factories {

    @NonNull
    public static IOFactory getIOFactory() {
        return new DefaultIOFactory();
    }

    @NonNull
    public static HttpClientFactory getHttpClientFactory() {
        return new DefaultHttpClientFactory();
    }

    @NonNull
    public static SocketFactory getSocketFactory() {
        return new DefaultSocketFactory();
    }

}
