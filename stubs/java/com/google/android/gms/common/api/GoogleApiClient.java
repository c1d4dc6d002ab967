/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient, written from
 * the app's callers (Main3PActivity), not from the library's code. A plain local object that only
 * remembers whether connect() was called; nothing is sent anywhere.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private volatile boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        // Connects at once; the library connects asynchronously.
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
