// Stand-in for the Adjust Android SDK (com.adjust.sdk): Play services ad id lookup.
// Not the real library. This device has no Play services, so the lookup always fails.
package com.adjust.sdk;

import android.content.Context;

public class GooglePlayServicesClient {

    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context, long timeoutMillis)
            throws Exception {
        throw new IllegalStateException("Google Play services are not available on this device");
    }

    public static class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        public GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
