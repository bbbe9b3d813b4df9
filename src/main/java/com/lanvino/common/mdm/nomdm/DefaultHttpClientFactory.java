/*
 * Opens each connection directly through the platform's URL handling and wraps it in
 * CpcHttpConnection, with no container routing.
 */
package com.lanvino.common.mdm.nomdm;

import android.support.annotation.NonNull;

import com.lanvino.common.mdm.HttpClientFactory;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connections straight from {@link URL#openConnection()}.
 */
public class DefaultHttpClientFactory implements HttpClientFactory {

    @NonNull
    @Override
    public CpcHttpConnection newHttpConnection(@NonNull URL url) throws IOException {
        // The cast holds only for http and https URLs; any other scheme fails with
        // ClassCastException.
        return new CpcHttpConnection((HttpURLConnection) url.openConnection());
    }
}
