package com.lanvino.common.mdm;

import android.support.annotation.NonNull;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.URL;

/**
 * Opens HTTP(S) connections, so an MDM build can route them through its own container.
 */
public interface HttpClientFactory {

    @NonNull
    CpcHttpConnection newHttpConnection(@NonNull URL url) throws IOException;
}
