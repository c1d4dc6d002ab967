/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api, written from the app's
 * callers (Main3PActivity: GoogleApiClient.Builder.addApi(AppIndex.API)), not from the library's
 * code. Only names an API; nothing is sent anywhere.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
