// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (its listener only); compile and test use only.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
