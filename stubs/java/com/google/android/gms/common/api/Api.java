// Stand-in for com.google.android.gms.common.api.Api (Google Play services), which can't run here: names a service API.
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
