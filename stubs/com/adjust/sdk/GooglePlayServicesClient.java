// Stand-in for the Adjust Android SDK (com.adjust.sdk): Play services ad id lookup.
// Not the real library. Asks the Play services ad-id stand-in, so it answers the install's one
// advertising id, tracking enabled.
package com.adjust.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GooglePlayServicesClient {

    /**
     * timeoutMillis is ignored, unlike the Adjust SDK, which stops waiting for the lookup after
     * that time.
     */
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context, long timeoutMillis)
            throws Exception {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new GooglePlayServicesInfo(info.getId(), !info.isLimitAdTrackingEnabled());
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
