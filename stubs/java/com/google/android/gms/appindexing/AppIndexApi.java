/*
 * Stand-in for Google Play services' com.google.android.gms.appindexing.AppIndexApi, written from
 * the app's callers (Main3PActivity: AppIndex.AppIndexApi.start(client, action)), not from the
 * library's code.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {
    /**
     * Returns void here; Play services returns a PendingResult.
     */
    void start(GoogleApiClient client, Action action);
}
