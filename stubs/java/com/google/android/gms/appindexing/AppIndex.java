/*
 * Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndex, written from the
 * app's callers (Main3PActivity), not from the library's code. AppIndexApi.start only checks its
 * arguments; nothing is indexed or sent anywhere.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            if (client == null || action == null) throw new NullPointerException("client and action are required");
        }
    };

    private AppIndex() {
    }
}
