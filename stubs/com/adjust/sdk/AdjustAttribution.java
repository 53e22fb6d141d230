// Stand-in for the Adjust Android SDK (com.adjust.sdk): attribution data. Not the real library.
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;

    @Override
    public String toString() {
        return "tt:" + trackerToken + " tn:" + trackerName + " net:" + network
                + " cam:" + campaign + " adg:" + adgroup + " cre:" + creative
                + " cl:" + clickLabel + " adid:" + adid;
    }
}
