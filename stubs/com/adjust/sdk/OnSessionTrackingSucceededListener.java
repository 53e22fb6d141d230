// Stand-in for the Adjust Android SDK (com.adjust.sdk): session success callback. Not the real library.
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData);
}
