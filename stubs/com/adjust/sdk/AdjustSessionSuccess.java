// Stand-in for the Adjust Android SDK (com.adjust.sdk): session success data. Not the real library.
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String adid;
    public String message;
    public String timestamp;

    @Override
    public String toString() {
        return "Session Success msg:" + message + " time:" + timestamp + " adid:" + adid;
    }
}
